/*
 * Holds a named bitmap together with an optional tint and the paint used to draw it. readFields
 * records the name, colour and tiling flag. prepare must run afterwards to fetch the bitmap from
 * the resource cache, record its full-size source bounds and build the paint that indicators pass
 * to drawBitmap.
 */
package com.galrelin.common.libcomputer.indicator;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

import com.galrelin.common.libcomputer.ResourceCache;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.Serializable;

public class ToolBitmap extends Serializable {
    public Bitmap bitmap;
    public Paint paint;
    public Rect bounds;
    public int color;
    public boolean tiled;
    public String bitmapName;

    public void prepare(ResourceCache resourceCache) {
        if (bitmapName == null)
            return;
        bitmap = resourceCache.getBitmap(bitmapName);
        if (bitmap != null) {
            bounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            }
        paint = new Paint();
        // A colour of -1, which is set when none is stored, skips the filter; otherwise the matrix
        // multiplies red, green, blue and alpha by the colour's own components over 255, so a
        // colour at half alpha halves the bitmap's opacity.
        if (color != -1) {
            paint.setColorFilter(
                new ColorMatrixColorFilter(new float[] {
                    Color.red(color)/255.0f, 0, 0, 0, 0,
                    0, Color.green(color)/255.0f, 0, 0, 0,
                    0, 0, Color.blue(color)/255.0f, 0, 0,
                    0, 0, 0, Color.alpha(color)/255.0f, 0}));
            }
        else
            paint.setColorFilter(null);
        }

    public boolean isVisible() {
        return bitmap != null && Color.alpha(color) > 0;
        }


    @Override
    public boolean readFields(PropertyStore obj) {

        Holder<String> str = new Holder<String>();
        Holder<Integer> iclr = new Holder<Integer>();
        Holder<Boolean> blr = new Holder<Boolean>();
        boolean check;

        check = obj.readStringInto("bitmapName", str);
        if (check) {
            bitmapName = str.getValue();
            }
        else {
            // Without a name the read fails before the colour and tiling flag are set.
            return false;
            }

        check = obj.readColor("color", iclr);
        if (check) {
            color = iclr.getValue();
            }
        else {
            color = -1;
            }

        check = obj.readBoolean("tiled", blr);
        if (check) {
            tiled = blr.getValue();
            }
        else {
            tiled = false;
            }

        return true;
    }

}
