/*
 * Draws a needle bitmap rotated about a pivot, by an angle that depends on where the data value
 * lies within a configured range. readFields must run first because it creates the bitmap, pivot
 * and range that draw dereferences. load then fetches the bitmap from the resource cache, and
 * setBounds fixes the destination rectangle that both the drawing and the pivot are measured from.
 */
package com.galrelin.common.libcomputer.indicator;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import com.galrelin.common.libcomputer.DiveComputer;
import com.galrelin.common.libcomputer.ResourceCache;
import com.galrelin.common.serialize.PropertyStore;

public class NeedleIndicator extends DiveComputerIndicator {
    private PointF needleRange;
    private Point pivot;
    private ToolBitmap bitmap;

    @Override
    public void draw(Canvas canvas, float dataValue) {
        if (bitmap.bitmap != null) {
            float deg;
            if (needleRange != null) {
                // The value's fraction of the range, negated, becomes half turns once multiplied
                // by 180: with range (0,100) and value 50 the fraction is 0.5, and the canvas
                // turns by -90 degrees.
                deg = -(dataValue - needleRange.x) / (needleRange.y - needleRange.x);
                }
            else {
                deg = 0;
                }
            canvas.save();
            canvas.rotate(deg * 180, pivot.x + destRect.left, pivot.y + destRect.top);
            canvas.drawBitmap(bitmap.bitmap, bitmap.bounds, destRect, bitmap.paint);
            canvas.restore();
            }
    }

    @Override
    public void setBounds(Point screenSize, Point offset) {
        destRect = new Rect(offset.x, offset.y,
                offset.x+screenSize.x, offset.y+screenSize.y);
    }

    @Override
    public void load(DiveComputer diveComputer, ResourceCache resourceCache) {
        if (bitmap != null) {
            bitmap.prepare(resourceCache);
            if (bitmap.bitmap != null) {
                sourceRect = new Rect(0, 0, bitmap.bitmap.getWidth(), bitmap.bitmap.getHeight());
                }
            }
    }

    @Override
    public boolean readFields(PropertyStore obj) {
        if (!super.readFields(obj))
            return false;
        boolean result = true;

        pivot = new Point();
        needleRange = new PointF();

        obj.readOptionalPoint("pivot", pivot);
        obj.readOptionalPointF("needleRange", needleRange);

        bitmap = new ToolBitmap();
        result &= obj.readObject("bitmapName", bitmap);

        return result;
    }
}
