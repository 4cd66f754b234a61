/*
 * Renders one row per dive log header in a list, reusing row views through a holder stored as the
 * view's tag and filling each row's title, number, date, location, sync ribbon and check state
 * from its header. Each bind shows the header's resource icon at once and queues a background task
 * that loads the header's image from the global log cache. The queue runs only one loader at a
 * time: a finishing loader removes itself and starts the next head, and a loaded bitmap is applied
 * only if the icon's tag still points at that loader's header.
 */
package com.galrelin.common.divelog.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrelin.common.divelog.AppResources;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.util.DateTime;
import com.galrelin.common.util.StreamUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Queue;

public class LogListAdapter extends ArrayAdapter<DiveLogHeader> {

    /**
     * Same array handed to the base adapter; getView indexes it by position, so it must hold
     * exactly the adapter's items.
     */
    private DiveLogHeader[] headers = null;
    private int layoutId;
    private Context context;
    private ListView listView;
    /**
     * FIFO of image loaders shared by every row; only the head is running, and each finished
     * loader starts the next.
     */
    private Queue<AsyncTask<Void, Void, Bitmap>> pendingTasks;

    public LogListAdapter(Context context, int resource, DiveLogHeader[] objects, ListView listView) {
        super(context, resource, objects);
        this.headers = objects;
        this.layoutId = resource;
        this.context = context;
        this.listView = listView;
        this.pendingTasks = new ArrayDeque<AsyncTask<Void, Void, Bitmap>>();
    }

    /**
     * Caches the child view lookups so a recycled row skips findViewById; it is kept as the row
     * view's tag.
     */
    private class ViewHolder {

        public ImageView icon;
        public ImageView ribbon;
        public TextView title;
        public TextView logNumber;
        public TextView dateTime;
        public TextView location;
        public CheckBox selectedBox;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        View view;

        // A recycled view with no tag cannot supply a holder, so it is treated like a missing view
        // and a new row is inflated.
        if (convertView == null || convertView.getTag() == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            view = inflater.inflate(layoutId, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(AppResources.Ids.img_icon);
            holder.ribbon = (ImageView) view.findViewById(AppResources.Ids.img_ribbon);
            holder.title = (TextView) view.findViewById(AppResources.Ids.lbl_title);
            holder.logNumber = (TextView) view.findViewById(AppResources.Ids.lbl_lognumber);
            holder.dateTime = (TextView) view.findViewById(AppResources.Ids.lbl_datetime);
            holder.location = (TextView) view.findViewById(AppResources.Ids.lbl_location);
            holder.selectedBox = (CheckBox) view.findViewById(AppResources.Ids.chk_selected);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        final DiveLogHeader header = headers[position];

        // fill in the icon while we load the log image
        final ImageView iconView = holder.icon;
        holder.icon.setImageResource(header.getIconResource());
        // Marks which header this icon currently shows; when the view is recycled for another
        // position the tag changes, so a late bitmap for the old header is dropped.
        holder.icon.setTag(header);

        AsyncTask<Void, Void, Bitmap> bitmapLoader = new AsyncTask<Void, Void, Bitmap>() {

            protected Bitmap loadBitmap(Void... voids) {
                Bitmap result = null;
                // With no log cache the result stays null and the resource icon set above remains.
                if (DiveLogGlobals.logCache != null) {
                    result = DiveLogGlobals.logCache.loadHeaderImage(header, getContext());
                }
                return result;
            }

            protected void showBitmap(Bitmap image) {
                // Reference comparison against the tag set at bind time keeps a bitmap out of a
                // row that now shows a different header.
                if (image != null && iconView.getTag() == header) {
                    iconView.setImageBitmap(image);
                }
                // Removing this loader and then starting the new head makes loaders run one after
                // another in the order rows were bound.
                pendingTasks.remove(this);
                if (!pendingTasks.isEmpty()) {
                    pendingTasks.peek().execute();
                }
            }

            @Override
            protected Bitmap doInBackground(Void[] voids) {
                return loadBitmap(voids);
            }

            @Override
            protected void onPostExecute(Bitmap image) {
                showBitmap(image);
            }
        };

        pendingTasks.add(bitmapLoader);
        // The new loader is the head only if the queue was empty before it was added; otherwise it
        // waits for the loaders ahead of it.
        if (pendingTasks.peek() == bitmapLoader) {
            bitmapLoader.execute();
        }

        // OutOfSync and ServerNewer share one ribbon; any other state hides it with GONE, so it
        // takes no space.
        switch (header.getSyncState()) {
            case Server:
                holder.ribbon.setVisibility(View.VISIBLE);
                holder.ribbon.setImageResource(AppResources.DiveIcons.ic_ribbon_remote);
                break;
            case Sync:
                holder.ribbon.setVisibility(View.VISIBLE);
                holder.ribbon.setImageResource(AppResources.DiveIcons.ic_ribbon_sync);
                break;
            case OutOfSync:
            case ServerNewer:
                holder.ribbon.setVisibility(View.VISIBLE);
                holder.ribbon.setImageResource(AppResources.DiveIcons.ic_ribbon_oos);
                break;
            default:
                holder.ribbon.setVisibility(View.GONE);
                break;
        }

        // fill in the title
        holder.title.setText(header.getDisplayName());

        // fill in the log number with a fallback to the user number field if there is no system number
        if (header.getDiveNumber() > 0) {
            // Example: dive number 42 is inserted into the localized number label; zero or
            // negative numbers fall back to the user name, then to a fixed text.
            holder.logNumber.setText(String.format(context.getString(AppResources.Strings.label_loginfo_number), header.getDiveNumber()));
        } else if (!StreamUtil.isEmpty(header.getUserName())) {
            holder.logNumber.setText(header.getUserName());
        } else {
            holder.logNumber.setText(AppResources.Strings.label_loginfo_number_none);
        }

        // fill in the date/time if one is specified
        if (header.getDiveDate() != null) {
            SimpleDateFormat format = DateTime.getMediumFormat(context);
            holder.dateTime.setText(format.format(header.getDiveDate().toDate()));
        } else {
            holder.dateTime.setText(AppResources.Strings.label_loginfo_date_none);
        }

        // The location label may be absent from the inflated layout, so rows without it are still
        // filled.
        if (holder.location != null) {
            if (!StreamUtil.isEmpty(header.getSiteName())) {
                holder.location.setText(header.getSiteName());
            } else {
                holder.location.setText(AppResources.Strings.label_loginfo_location_none);
            }
        }

        // A recycled row keeps its old check state, so it is always reset from the ListView's
        // checked positions.
        holder.selectedBox.setChecked(listView.isItemChecked(position));

        return view;
    }
}
