/*
 * Draws a set of separately positioned tick bitmaps: each tick whose threshold is below the data
 * value, or, when reversed, each tick at or above it. readFields builds the tick list with a
 * threshold, position, size and bitmap for each tick. load then fetches each bitmap from the
 * resource cache, and setBounds sets the rectangle that tick positions are offset from.
 */
package com.galrelin.common.libcomputer.indicator;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.galrelin.common.libcomputer.DiveComputer;
import com.galrelin.common.libcomputer.ResourceCache;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;

import java.util.ArrayList;
import java.util.List;

public class TickBarIndicator extends DiveComputerIndicator {
    private class Tick {
        public float value;
        public ToolBitmap bitmap;
        public Point size;
        public Point position;

        public Tick() {
            bitmap = new ToolBitmap();
            }
        }

    private List<Tick> ticks;
    private boolean reverse;

    @Override
    public void draw(Canvas canvas, float dataValue) {
        // Nothing is drawn before readFields has built the tick list.
        if (ticks == null)
            return;

        for (int i = 0; i < ticks.size(); ++i) {
            Tick tick = ticks.get(i);

            // The XOR flips the test when reverse is set: with ticks at 10, 20 and 30 and a value
            // of 25, ticks 10 and 20 are drawn normally and only tick 30 when reversed; a tick
            // equal to the value appears only when reversed.
            if ((tick.value < dataValue) ^ reverse) {
                ToolBitmap bitmap = tick.bitmap;
                if (bitmap.bitmap != null) {
                    int y = destRect.top + tick.position.y;
                    int x = destRect.left + tick.position.x;
                    // Each tick is scaled into its own size rectangle at its position relative to
                    // destRect, independent of the other ticks.
                    Rect destRect_ = new Rect(x, y,
                               x+tick.size.x, y+tick.size.y);
                    canvas.drawBitmap(bitmap.bitmap, bitmap.bounds, destRect_, bitmap.paint);
                    }
                }
            }
    }

    @Override
    public void setBounds(Point screenSize, Point offset) {
        destRect = new Rect(offset.x, offset.y,
                offset.x+screenSize.x, offset.y+screenSize.y);
    }

    @Override
    public void load(DiveComputer diveComputer, ResourceCache resourceCache) {
        if (ticks != null) {
            for (int i = 0; i < ticks.size(); ++i) {
                ticks.get(i).bitmap.prepare(resourceCache);
                }
            }
    }

    @Override
    public boolean readFields(PropertyStore obj) {
        if (!super.readFields(obj))
            return false;
        boolean result = true;

        Holder<Boolean> reverseHolder = new Holder<Boolean>();
        Holder<Float> fnum = new Holder<Float>();

        if (obj.readBoolean("reverse", reverseHolder))
            reverse = reverseHolder.getValue();
        else
            reverse = false;

        // A missing ticks element fails the whole read and leaves any earlier tick list in place.
        if (!obj.startElement("ticks"))
            return false;


        ticks = new ArrayList<Tick>();
        Object it = obj.nextElement(null, "tick");
        while (it != null) {
            Tick tick = new Tick();

            obj.readOptionalFloat("value", fnum);
            tick.value = fnum.getValue();

            tick.size = new Point();
            tick.position = new Point();

            obj.readOptionalPoint("position", tick.position);
            obj.readOptionalPoint("size", tick.size);
            boolean bitmapValid;
            try {
                bitmapValid = obj.readObject("bitmapName", tick.bitmap);
                }
            catch (Exception e) {
                // skip a tick whose bitmap cannot be read
                it = obj.nextElement(it, "tick");
                continue;
                }
            // A tick whose bitmap read returns false is still kept, but the overall result becomes
            // false.
            result &= bitmapValid;

            ticks.add(tick);

            it = obj.nextElement(it, "tick");
            }

        return result;
    }
}
