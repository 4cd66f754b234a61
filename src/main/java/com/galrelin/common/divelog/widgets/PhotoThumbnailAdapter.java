/*
 * Shows a grid of square image tiles for an array of content URIs, creating plain ImageViews
 * rather than inflating a layout and loading each thumbnail while the tile is bound. A null array
 * gives an empty grid.
 */
package com.galrelin.common.divelog.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galrelin.common.util.ImageUtils;

public class PhotoThumbnailAdapter extends BaseAdapter
{
    private Context context;

    private Uri[] uris;

    public PhotoThumbnailAdapter(Context context, Uri[] uris)
    {
        this.context = context;
        this.uris = uris;
    }

    @Override
    public int getCount()
    {
        return uris == null ? 0 : uris.length;
    }

    @Override
    public Object getItem(int position)
    {
        // No item objects are exposed; a tile is identified by its position, which is also its id.
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ImageView imageView;

        // Sizes are converted from dp on each call; at density 2.0 a tile is 85 dp = 170 px and
        // the padding 4 dp = 8 px.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int tileSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, metrics);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);

        if (convertView == null) {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(tileSize, tileSize));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(padding, padding, padding, padding);
        } else
            imageView = (ImageView) convertView;

        // The thumbnail is requested at 64 by 64 and returned directly, so each bind waits on the
        // calling thread for the load.
        Bitmap thumb = ImageUtils.loadThumbnail(uris[position], context.getContentResolver(), 64, 64);
        imageView.setImageBitmap(thumb);

        return imageView;
    }

}
