/*
 * Feeds a list view with comments from a CommentSource, each row showing the author, the text and
 * an age label measured against the current time. The adapter registers as the source's change
 * listener, so each change reruns reload, which refills the backing list from the source's array
 * and appends one null entry while the source is not complete. getView turns positions inside the
 * comment array into recycled comment rows, and any later position into one shared footer view.
 */
package com.galrelin.common.divelog.widgets;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galrelin.common.divelog.AppResources;
import com.galrelin.common.divelog.log.DiveLogComment;
import com.galrelin.common.util.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CommentAdapter extends ArrayAdapter<DiveLogComment>
{
    /**
     * Latest array from the source; its length decides which positions are comment rows and which
     * is the footer.
     */
    private DiveLogComment[] comments = null;
    private CommentSource source;

    private int itemLayoutRes;
    private int footerLayoutRes;
    private Context context;

    private View footerView;

    public CommentAdapter(Context context, int itemLayoutRes, int footerLayoutRes,
                          CommentSource source)
    {
        super(context, itemLayoutRes, new ArrayList<DiveLogComment>());

        this.source = source;
        this.comments = source.getComments();
        // Registering before the first reload means any later change in the source refreshes the
        // list with no extra call from the owner.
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
    }

    public void reload()
    {
        if (source != null) {
            // Auto-notify is off so clear and each add do not fire their own change events; the
            // single notifyDataSetChanged at the end reports the whole rebuild.
            super.setNotifyOnChange(false);
            super.clear();
            comments = source.getComments();
            for (int i = 0; i < comments.length; ++i)
                super.add(comments[i]);
            // The trailing null gives the footer a position: 3 comments and an incomplete source
            // give a count of 4, with position 3 showing the footer.
            if (!source.isComplete())
                super.add(null);
            super.setNotifyOnChange(true);
            super.notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View commentView;

        if (position < comments.length) {
            final CommentHolder holder;
            // Only tagged views are reused, because the footer view never gets a tag and must not
            // be rebound as a comment row.
            if (convertView != null && convertView.getTag() != null) {
                commentView = convertView;
                holder = (CommentHolder) commentView.getTag();
            } else {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();

                commentView = inflater.inflate(itemLayoutRes, parent, false);

                holder = new CommentHolder();
                holder.ownerView = ((TextView) commentView.findViewById(AppResources.id.lbl_owner));
                holder.ageView = ((TextView) commentView.findViewById(AppResources.id.lbl_age));
                holder.textView = ((TextView) commentView.findViewById(AppResources.id.lbl_text));
                commentView.setTag(holder);
            }

            DiveLogComment comment = comments[position];

            holder.ownerView.setText(comment.getUserName());
            holder.textView.setText(comment.getComment());

            DateTime now = new DateTime();
 
           // The current time is moved back 7 hours while the PST zone is in daylight time and 8
           // hours otherwise, before it is compared with the comment date.
           TimeZone pt = TimeZone.getTimeZone("PST");
           if( pt.inDaylightTime(new Date())) {
                        // 1 hour for daylight savings time 
                        now.addToField(Calendar.HOUR, -7);
            } else {
                        now.addToField(Calendar.HOUR, -8);
            }

            // Buckets go by milliseconds: up to 60000 shows now, up to 3600000 minutes, up to
            // 86400000 hours, up to 2678400000 (31 days) days, up to 31622400000 (366 days)
            // months, then years; 150000 ms prints 2 minutes because division truncates.
            long age = now.toMillis() - comment.getDate().toMillis();
            if (age <= 60000) //TODO: Adjust for GMT?
                holder.ageView.setText(AppResources.string.label_commentinfo_age_now);
            else if (age <= 3600000)
                holder.ageView.setText(String.format(context.getString(AppResources.string.label_commentinfo_age_minutes), age / 60000));
            else if (age <= 86400000)
                holder.ageView.setText(String.format(context.getString(AppResources.string.label_commentinfo_age_hours), age / 3600000));
            else if (age <= 2678400000L)
                holder.ageView.setText(String.format(context.getString(AppResources.string.label_commentinfo_age_days), age / 86400000));
            else if (age <= 31622400000L) {
                int year = now.getField(Calendar.YEAR) - comment.getDate().getField(Calendar.YEAR);
                // Months count calendar steps, not elapsed time: now in March of the next year and
                // a comment in November give year 1 and month 12 + 2 - 10 = 4, since
                // Calendar.MONTH is zero-based.
                int month = year * 12 + now.getField(Calendar.MONTH) - comment.getDate().getField(Calendar.MONTH);
                holder.ageView.setText(String.format(context.getString(AppResources.string.label_commentinfo_age_months), month));
            } else {
                int year = now.getField(Calendar.YEAR) - comment.getDate().getField(Calendar.YEAR);
                holder.ageView.setText(String.format(context.getString(AppResources.string.label_commentinfo_age_years), year));
            }
        } else {
            // The footer is inflated once and returned for every position past the comments.
            if (footerView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                footerView = inflater.inflate(footerLayoutRes, parent, false);
            }
            commentView = footerView;
        }

        return commentView;
    }

    private class CommentHolder
    {
        public TextView ownerView;
        public TextView ageView;
        public TextView textView;
    }

    public interface CommentSource
    {
        DiveLogComment[] getComments();
        void setChangeListener(Runnable action);
        boolean isComplete();
    }

}
