/*
 * Binds an array of DctClass objects to list rows. getView inflates the row layout only when no
 * recycled view is offered. It caches the row's child views in a ViewHolder kept as the row's tag,
 * and on every call rewrites each child from the class at that position. The values
 * DctClass.readFields chose decide the text: a negative enrollCount hides the enrollment line, and
 * the enrolled flag picks between a price prompt and a progress figure.
 */
package com.galrelin.common.divecomputertraining;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class DctClassAdapter extends ArrayAdapter<DctClass> {

  private Context context;

  private int layoutResourceId;

  private DctClass[] items = null;

  public DctClassAdapter(Context context, int resource, DctClass[] items) {
    super(context, resource, items);
    layoutResourceId = resource;
    this.context = context;
    this.items = items;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View listElement = convertView;
    ViewHolder holder = null;
    if(listElement == null)
    {
      // The cast requires the adapter's context to be an Activity; any other Context type throws
      // ClassCastException here.
      listElement = ((Activity)context).getLayoutInflater().inflate(layoutResourceId, parent, false);
      holder = new ViewHolder();
      holder.classIconView = (ImageView)listElement.findViewById(R.id.img_classicon);
      holder.expandIconView = (ImageView)listElement.findViewById(R.id.img_icon_expand);
      holder.classNameView = (TextView)listElement.findViewById(R.id.lbl_classname);
      holder.manufacturerView = (TextView)listElement.findViewById(R.id.lbl_manufacturer);
      holder.enrollmentView = (TextView)listElement.findViewById(R.id.lbl_enrollment);
      holder.progressView = (TextView)listElement.findViewById(R.id.lbl_progress);
      // The tag keeps the holder with the view, so a recycled row skips the findViewById lookups.
      listElement.setTag(holder);
    }
    else
    {
      holder = (ViewHolder)listElement.getTag();
    }
    
    DctClass dctClass = items[position];
    // A loaded bitmap takes priority; otherwise the icon comes from iconResId.
    if (dctClass.icon != null)
      holder.classIconView.setImageBitmap(dctClass.icon);
    else
      holder.classIconView.setImageResource(dctClass.iconResId);
    holder.expandIconView.setImageResource(R.drawable.ic_button_right_pointer);
    holder.classNameView.setText(dctClass.className);
    holder.manufacturerView.setText(dctClass.manufacturer);
    if (dctClass.enrollCount >= 0)
    {
      String enrollString = getContext().getString(R.string.class_format_enroll_count);
      holder.enrollmentView.setText(String.format(enrollString, dctClass.enrollCount));
      // A recycled row may have been hidden before
      holder.enrollmentView.setVisibility(View.VISIBLE);
    }
    else
    {
      holder.enrollmentView.setVisibility(View.GONE);
    }
    // Unenrolled classes show the cost through the enroll-now format string, enrolled ones show
    // progress. Both branches set the text, so a recycled row keeps no value from its previous
    // class.
    if (!dctClass.enrolled)
    {
      String costString = getContext().getString(R.string.class_format_enroll_now);
      holder.progressView.setText(String.format(costString, dctClass.cost));
    }
    else
    {
      String progressString = getContext().getString(R.string.class_format_progress);
      holder.progressView.setText(String.format(progressString, dctClass.progress));
    }
    return listElement;
  }

  /**
   * Holds one row's child views; it is created once per inflated row.
   */
  static class ViewHolder
  {
    ImageView classIconView;
    ImageView expandIconView;
    TextView classNameView;
    TextView manufacturerView;
    TextView enrollmentView;
    TextView progressView;
  }
}
