/*
 * Lists dive log headers like the plain header list, but adds a rendered dive profile chart to
 * each row. For each bound row getView queues two background tasks, the icon load and then the
 * chart render, on a shared queue where a task starts only after the one ahead of it has finished.
 * One DiveProfileChart draws every chart; it is sized to the row's photo view and given a per-row
 * cache key just before its task's background work begins. Rows rebound to a different header by
 * the time a task finishes ignore its bitmap.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.galrelin.common.divelog.AppResources;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.chart.DiveProfileChart;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.util.DateTime;
import com.galrelin.common.util.StreamUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class HeaderPhotoAdapter extends ArrayAdapter<DiveLogHeader>
{
    private DiveLogHeader[] headers = null;
    private HeaderSource source;

    private int itemLayoutRes;
    private int footerLayoutRes;
    private Context context;

    /**
     * Serializes icon and chart tasks across all rows; because the next task is only started from
     * a finished task's onPostExecute, the shared chart is not set up for one row while this
     * adapter renders another.
     */
    private Queue<AsyncTask<Void,Void,Bitmap>> pendingTasks;

    private View footerView;

    /**
     * Created lazily in the first chart task's onPreExecute and reused for all rows.
     */
    private DiveProfileChart thumbnailLoader;

    /**
     * Next row id to hand out; it grows by one per inflated row view.
     */
    private int counter;

    public HeaderPhotoAdapter(Context context, int itemLayoutRes, int footerLayoutRes,
                                HeaderSource source)
    {
        super(context, itemLayoutRes, new ArrayList<DiveLogHeader>());

        this.source = source;
        this.headers = source.getHeaders();
        source.setChangeListener(new Runnable()
        {
            @Override
            public void run()
            {
                reload();
            }
        });
        reload();

        this.itemLayoutRes = itemLayoutRes;
        this.footerLayoutRes = footerLayoutRes;
        this.context = context;

        this.pendingTasks = new LinkedList<AsyncTask<Void,Void,Bitmap>>();
    }

    public void reload()
    {
        if (source != null) {
            super.setNotifyOnChange(false);
            super.clear();
            headers = source.getHeaders();
            for (DiveLogHeader header : headers)
                super.add(header);
            if (!source.isComplete())
                super.add(null);
            super.setNotifyOnChange(true);
            super.notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View headerView;

        if (position < headers.length) {
            final HeaderPhotoHolder holder;
            if (convertView != null && convertView.getTag() != null) {
                headerView = convertView;
                holder = (HeaderPhotoHolder) headerView.getTag();
            } else {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();

                headerView = inflater.inflate(itemLayoutRes, parent, false);

                holder = new HeaderPhotoHolder();
                // Ids follow the view, not the header, so a recycled row keeps the same key when
                // rebound to another dive.
                holder.id = counter++; //tag to be used with chart caching
                holder.iconView = ((ImageView) headerView.findViewById(AppResources.id.img_icon));
                holder.photoView = ((ImageView) headerView.findViewById(AppResources.id.img_profile));
                holder.ribbonView = ((ImageView) headerView.findViewById(AppResources.id.img_ribbon));
                holder.titleView = ((TextView) headerView.findViewById(AppResources.id.lbl_title));
                holder.lognumberView = ((TextView) headerView.findViewById(AppResources.id.lbl_lognumber));
                holder.datetimeView = ((TextView) headerView.findViewById(AppResources.id.lbl_datetime));
                holder.locationView = ((TextView) headerView.findViewById(AppResources.id.lbl_location));
                headerView.setTag(holder);
            }

            final DiveLogHeader header = headers[position];
            holder.header = header;
            // Clearing the photo keeps a recycled row from showing the previous header's chart
            // until the new render arrives.
            holder.photoView.setImageDrawable(null);


            final ImageView iconView = holder.iconView;
            final ImageView photoView = holder.photoView;
            // The id is formatted now so the chart task uses this row's key without reading the
            // holder later.
            final String counterText = String.format("%d", holder.id);
            holder.iconView.setImageResource(header.getIconResource());

            AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>()
            {
                protected Bitmap loadBitmap(Void... args)
                {
                    return DiveLogGlobals.logCache != null ? DiveLogGlobals.logCache.loadHeaderImage(header, getContext()) : null;
                }

                protected void showBitmap(Bitmap image)
                {
                    // The icon is applied only if the row still shows this header; then the queue
                    // moves on, usually to this row's chart task.
                    if (image != null && holder.header == header)
                        iconView.setImageBitmap(image);
                    pendingTasks.remove(this);
                    if (!pendingTasks.isEmpty())
                        pendingTasks.peek().execute();
                }

                @Override
                protected Bitmap doInBackground(Void... args)
                {
                    return loadBitmap(args);
                }

                @Override
                protected void onPostExecute(Bitmap image)
                {
                    showBitmap(image);
                }
            };

            AsyncTask<Void, Void, Bitmap> photoTask = new AsyncTask<Void, Void, Bitmap>()
            {
                protected void showBitmap(Bitmap image)
                {
                    if (image != null && holder.header == header)
                        photoView.setImageBitmap(image);
                    pendingTasks.remove(this);
                    if (!pendingTasks.isEmpty())
                        pendingTasks.peek().execute();
                }

                protected Bitmap loadBitmap(Void... args)
                {
                    // A header whose profile is null or has one point or fewer is reloaded in full
                    // from the log cache by its index before rendering.
                    DiveLogHeader target = header;

                    //TODO: Add caching here so that not everybody has to calculate profile
                    if ((target.getProfile() == null || target.getProfile().getPointCount() <= 1)
                        && DiveLogGlobals.logCache != null)  {

                        int divelogId = DiveLogGlobals.logCache.indexOf(header);
                        target = DiveLogGlobals.logCache.loadHeader(context, divelogId);
                    }
                    // If no header can be loaded, the result is null and photoView stays empty.
                    return target == null ? null : thumbnailLoader.renderChart(target, context);
                };

                @Override
                protected Bitmap doInBackground(Void... args)
                {
                    return loadBitmap(args);
                }

                @Override
                protected void onPostExecute(Bitmap image)
                {
                    showBitmap(image);
                }

                @Override
                protected void onPreExecute()
                {
                    // onPreExecute runs on the UI thread, so the photo view's current size is read
                    // here to set up or resize the shared chart.
                    int width = photoView.getWidth();
                    int height = photoView.getHeight();
                    if (thumbnailLoader == null)
                        thumbnailLoader = new DiveProfileChart();
                    // First use sets up the chart without labels; later tasks only resize it to
                    // the current row's photo view.
                    if (!thumbnailLoader.isInitialized()) {
                        thumbnailLoader.setShowLabels(false);
                        thumbnailLoader.setup(width, height);
                    } else
                        thumbnailLoader.resize(width, height);
                    thumbnailLoader.setCacheKey(counterText);
                }
            };

            // The icon task is queued before the chart task, so a row's icon loads first, and only
            // the icon task is started directly when the queue was empty.
            pendingTasks.add(task);
            pendingTasks.add(photoTask);
            if (pendingTasks.peek() == task)
                task.execute();

            // Ribbon choice matches the header list: Server, Sync and the two out-of-sync states
            // show an image, anything else hides it.
            switch (header.getSyncState())
            {
                case Server:
                    holder.ribbonView.setVisibility(View.VISIBLE);
                    holder.ribbonView.setImageResource(AppResources.DiveIcons.ic_ribbon_remote);
                    break;

                case Sync:
                    holder.ribbonView.setVisibility(View.VISIBLE);
                    holder.ribbonView.setImageResource(AppResources.DiveIcons.ic_ribbon_sync);
                    break;

                case OutOfSync:
                case ServerNewer:

                    holder.ribbonView.setVisibility(View.VISIBLE);
                    holder.ribbonView.setImageResource(AppResources.DiveIcons.ic_ribbon_oos);
                    break;

                default:
                    holder.ribbonView.setVisibility(View.GONE);
                    break;
            }
            holder.titleView.setText(header.getDisplayName());

            // The number label falls back from a positive dive number to the user name to a none
            // label.
            if (header.getDiveNumber() > 0)
                holder.lognumberView.setText(String.format(context.getString(AppResources.string.label_loginfo_number), header.getDiveNumber()));
            else if (!StreamUtil.isEmpty(header.getUserName()))
                holder.lognumberView.setText(header.getUserName());
            else
                holder.lognumberView.setText(AppResources.string.label_loginfo_number_none);

            if (header.getDiveDate() != null) {
                SimpleDateFormat format = DateTime.getMediumFormat(context);
                holder.datetimeView.setText(format.format(header.getDiveDate().toDate()));
            } else
                holder.datetimeView.setText(AppResources.string.label_loginfo_date_none);

            // The simple site name in user data wins over the header's site name.
            if (!StreamUtil.isEmpty(header.getUserDataField("DiveLogHeader.simple_site_name")))
                holder.locationView.setText(header.getUserDataField("DiveLogHeader.simple_site_name"));
            else if (!StreamUtil.isEmpty(header.getSiteName()))
                holder.locationView.setText(header.getSiteName());
            else
                holder.locationView.setText(AppResources.string.label_loginfo_location_none);

        } else {
            // Positions past the headers share one lazily inflated footer view.
            if (footerView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                footerView = inflater.inflate(footerLayoutRes, parent, false);
            }
            headerView = footerView;
        }

        return headerView;
    }

    /**
     * Holds a row's child views, its fixed id and the header it currently shows.
     */
    private class HeaderPhotoHolder
    {
        public ImageView iconView;
        public ImageView photoView;
        public ImageView ribbonView;
        public TextView titleView;
        public TextView lognumberView;
        public TextView datetimeView;
        public TextView locationView;
        public int id;
        public DiveLogHeader header;
    }

}
