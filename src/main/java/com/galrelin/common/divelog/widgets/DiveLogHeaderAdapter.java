/*
 * Shows dive log headers from a HeaderSource as rows with an icon, sync ribbon, title, number or
 * owner, date and location, plus a footer row while the source is incomplete. The source's change
 * listener reruns reload, which refills the backing list from getHeaders and appends a null for
 * the footer. getView fills each recycled row at once from the header and queues a background task
 * that loads the header's image from the global log cache. The queue runs those loads one after
 * another, each finished task starting the next.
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
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.util.DateTime;
import com.galrelin.common.util.StreamUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class DiveLogHeaderAdapter extends ArrayAdapter<DiveLogHeader>
{
    private DiveLogHeader[] headers = null;
    private HeaderSource source;

    private int itemLayoutRes;
    private int footerLayoutRes;
    private Context context;

    /**
     * Image loads waiting or running; the head is the one executing, and each task removes itself
     * and starts the new head when it finishes on the UI thread.
     */
    private Queue<AsyncTask<Void,Void,Bitmap>> pendingTasks;

    private View footerView;

    public DiveLogHeaderAdapter(Context context, int itemLayoutRes, int footerLayoutRes,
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
            // The null placeholder after the headers gives the footer its position; getView treats
            // any position at or past headers.length as the footer.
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
            final HeaderHolder holder;
            // Requiring a tag keeps the untagged footer view from being rebound as a header row.
            if (convertView != null && convertView.getTag() != null) {
                headerView = convertView;
                holder = (HeaderHolder) headerView.getTag();
            } else {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();

                headerView = inflater.inflate(itemLayoutRes, parent, false);

                holder = new HeaderHolder();
                holder.iconView = ((ImageView) headerView.findViewById(AppResources.id.img_icon));
                holder.ribbonView = ((ImageView) headerView.findViewById(AppResources.id.img_ribbon));
                holder.titleView = ((TextView) headerView.findViewById(AppResources.id.lbl_title));
                holder.lognumberView = ((TextView) headerView.findViewById(AppResources.id.lbl_lognumber));
                holder.datetimeView = ((TextView) headerView.findViewById(AppResources.id.lbl_datetime));
                holder.locationView = ((TextView) headerView.findViewById(AppResources.id.lbl_location));
                headerView.setTag(holder);
            }

            final DiveLogHeader header = headers[position];
            // Recording the header on the holder lets a load that finishes late tell whether the
            // row has since been rebound to another header.
            holder.header = header;


            final ImageView iconView = holder.iconView;
            // The resource icon shows at once and stays if the cache yields no image.
            holder.iconView.setImageResource(header.getIconResource());

            //TODO: Create asynchronous "Image View" that will load an image in BG
            AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>()
            {
                protected Bitmap loadBitmap(Void... args)
                {
                    // With no log cache the task yields null and the row keeps its resource icon.
                    return DiveLogGlobals.logCache != null ? DiveLogGlobals.logCache.loadHeaderImage(header, getContext()) : null;
                };

                protected void showBitmap(Bitmap image)
                {
                    // A recycled row may now show another header, so the bitmap is dropped unless
                    // holder.header is still this one; the queue advances either way.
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

            // A task starts at once only when the queue was empty; otherwise it waits for the
            // tasks ahead of it, so one load of this adapter runs at a time.
            pendingTasks.add(task);
            if (pendingTasks.peek() == task)
                task.execute();

            // Server, Sync and the two out-of-sync states each show a ribbon image; any other
            // state hides the ribbon with GONE so it takes no space.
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

            // The number label prefers a positive dive number, then the user name, then a none
            // label; dive number 0 with a user name shows the name.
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

            // A site name stored in the user data field overrides the header's own site name; if
            // both are empty the none label is shown.
            if (!StreamUtil.isEmpty(header.getUserDataField("DiveLogHeader.simple_site_name")))
                holder.locationView.setText(header.getUserDataField("DiveLogHeader.simple_site_name"));
            else if (!StreamUtil.isEmpty(header.getSiteName()))
                holder.locationView.setText(header.getSiteName());
            else
                holder.locationView.setText(AppResources.string.label_loginfo_location_none);

        } else {
            // One footer view is inflated lazily and reused for the footer position.
            if (footerView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                footerView = inflater.inflate(footerLayoutRes, parent, false);
            }
            headerView = footerView;
        }

        return headerView;
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById, and remembers which header
     * the row currently shows.
     */
    private class HeaderHolder
    {
        public ImageView iconView;
        public ImageView ribbonView;
        public TextView titleView;
        public TextView lognumberView;
        public TextView datetimeView;
        public TextView locationView;
        public DiveLogHeader header;
    }

}
