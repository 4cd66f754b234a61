/*
 * Binds share items to rows with an icon and a label, taking each from a resource id, a supplied
 * value, or a fallback.
 */
package com.galrelin.common.divelog.widgets;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrelin.common.divelog.share.ShareItem;
import com.galrelin.common.util.StreamUtil;

import java.util.List;

public class IconTextAdapter extends ArrayAdapter<ShareItem>
{
    private List<ShareItem> items = null;

    private int layoutRes;
    private Context context;

    public IconTextAdapter(Context context, int layoutRes, List<ShareItem> items)
    {
        super(context, layoutRes, items);

        this.layoutRes = layoutRes;
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View itemView;
        final IconTextHolder holder;

        // Every view built here carries an IconTextHolder, so a recycled view's tag is reused
        // directly.
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();

            itemView = inflater.inflate(layoutRes, parent, false);

            holder = new IconTextHolder();
            // Children are found by android.R.id.text1 and android.R.id.icon, so the row layout
            // must use those ids.
            holder.textView = ((TextView) itemView.findViewById(android.R.id.text1));
            holder.iconView = ((ImageView) itemView.findViewById(android.R.id.icon));
            itemView.setTag(holder);
        } else {
            itemView = convertView;
            holder = (IconTextHolder) itemView.getTag();
        }

        ShareItem item = items.get(position);

        // Alpha is restored first because a recycled row may have been made transparent for an
        // item without an icon.
        holder.iconView.setImageAlpha(255);
        // A positive resource id wins over a drawable; with neither, zero alpha hides the icon
        // while it keeps its space.
        if (item.iconRes > 0)
            holder.iconView.setImageResource(item.iconRes);
        else if (item.icon != null)
            holder.iconView.setImageDrawable(item.icon);
        else
            holder.iconView.setImageAlpha(0);

        // Labels likewise prefer the resource id, then the title text, then the platform's
        // unknown-name string.
        if (item.labelRes > 0)
            holder.textView.setText(item.labelRes);
        else if (!StreamUtil.isEmpty(item.title))
            holder.textView.setText(item.title);
        else
            holder.textView.setText(android.R.string.unknownName);

        return itemView;
    }

    static class IconTextHolder
    {
        public ImageView iconView;
        public TextView textView;
    }
}
