/*
 * Builds pager pages for a list of photos, each showing the image, loaded in the background from
 * its URI, with a depth and an hours-minutes-seconds label. instantiateItem inflates and adds a
 * page and returns the page view itself as the key, which isViewFromObject compares by identity
 * and destroyItem removes from the container. Depth appears in meters or converted to feet
 * according to setDepthInMeters; pages keep the unit they were built with.
 */
package com.galrelin.common.divelog.widgets;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrelin.common.divelog.AppResources;
import com.galrelin.common.ui.UriBitmapTask;
import com.galrelin.common.units.UnitConverter;

import java.text.MessageFormat;
import java.util.ArrayList;

public class PhotoPagerAdapter extends PagerAdapter
{
    private ArrayList<PhotoEntry> photos = null;

    private int itemLayoutRes;
    private Context context;
    private boolean depthInMeters;

    public PhotoPagerAdapter(Context context, int itemLayoutRes, ArrayList<PhotoEntry> photos)
    {
        this.itemLayoutRes = itemLayoutRes;
        this.context = context;
        this.photos = photos;
    }

    /**
     * Returns null rather than throwing when the pattern is not valid MessageFormat syntax.
     */
    private MessageFormat createFormat(String format)
    {
        MessageFormat formatter = null;
        try {
            formatter = new MessageFormat(format);
        } catch (IllegalArgumentException e) {
            // invalid pattern: null is returned
        }
        return formatter;
    }

    public void setDepthInMeters(boolean value)
    {
        this.depthInMeters = value;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }

    @Override
    public int getCount()
    {
        return photos.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();

        View photoView = inflater.inflate(itemLayoutRes, container, false);

        PhotoPageHolder holder = new PhotoPageHolder();
        holder.photoView = ((ImageView) photoView.findViewById(AppResources.id.img_photo));
        holder.depthView = ((TextView) photoView.findViewById(AppResources.id.lbl_depth));
        holder.timeView = ((TextView) photoView.findViewById(AppResources.id.lbl_time));
        photoView.setTag(holder);

        PhotoEntry photo = photos.get(position);

        new UriBitmapTask(holder.photoView, context.getContentResolver())
                .execute(photo.uri);

        // Meter values are formatted as stored; otherwise UnitConverter.toFeet converts them
        // before formatting.
        if (depthInMeters) {
            MessageFormat depthFormatter = createFormat(context.getString(AppResources.string.format_depth_meters));
            holder.depthView.setText(depthFormatter.format(new Object[] { photo.depth }));
        } else {
            MessageFormat depthFormatter = createFormat(context.getString(AppResources.string.format_depth_feet));
            holder.depthView.setText(depthFormatter.format(new Object[] { UnitConverter.toFeet(photo.depth) }));
        }

        MessageFormat timeFormatter = createFormat(context.getString(AppResources.string.format_hms));
        // The seconds split into whole hours, minutes and seconds: 3725 gives 1, then 62 % 60 = 2,
        // then 3725 % 60 = 5; the last cast applies before the modulo.
        holder.timeView.setText(timeFormatter.format(new Object[] {
                (int) (photo.seconds / 3600.0F),
                (int) (photo.seconds / 60.0F) % 60,
                (int) photo.seconds % 60 }));

        //TODO: Press to zoom
        container.addView(photoView);

        return photoView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }

    static class PhotoPageHolder
    {
        public ImageView photoView;
        public TextView depthView;
        public TextView timeView;
    }
}
