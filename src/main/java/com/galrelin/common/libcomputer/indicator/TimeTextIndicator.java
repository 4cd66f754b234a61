/*
 * Formats a value in seconds as a time string of hours, minutes, seconds and hundredths, and draws
 * it through the text base class. readFields supplies the pattern, load converts it into bit
 * flags, and draw reads those flags on every call to build the string.
 */
package com.galrelin.common.libcomputer.indicator;

import android.graphics.Canvas;

import com.galrelin.common.libcomputer.DiveComputer;
import com.galrelin.common.libcomputer.ResourceCache;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;

//
// draws formatted time
// format: "hh:mm:ss.ff"
//
public class TimeTextIndicator extends TextIndicator {
    private String timeFormat;
    private int flags;

    @Override
    public void draw(Canvas canvas, float dataValue) {
        dataValue = normalizeValue(dataValue);

        // The value is split into whole hours, the remaining minutes and seconds, and hundredths
        // of a second; 3725.5 gives 1 hour, 2 minutes, 5 seconds and 50 hundredths.
        int fractions = (int)((dataValue-(int)dataValue)*100);
        int seconds = ((int)dataValue) % 60;
        int minutes = ((int)dataValue) % 3600 / 60;
        int hours = ((int)dataValue) / 3600;

        String text = "";

        boolean append = false;
        if ((flags & (1<<3)) != 0) {
            if ((flags & (1<<7)) != 0 || hours != 0) {
                text += String.format("%d", hours);
                append = true;
                }
            }
        else if ((flags & (1<<6)) == 0) {
            // A unit left out of the pattern is folded into the next smaller one unless that
            // smaller unit is doubled: with the pattern "m:ss", 3725.5 gives 62 minutes and the
            // text "62:05".
            minutes += hours*60;
            }
        if ((flags & (1<<2)) != 0) {
            if (append) {
                text += String.format(":%02d", minutes);
                append = true;
                }
            else if ((flags & (1<<6)) != 0) {
                if ((flags & (1<<10)) != 0)
                    text += String.format("%02d", minutes);
                else
                    text += String.format("%d", minutes);
                append = true;
                }
            else {
                text += String.format("%d", minutes);
                append = true;
                }
            }
        else if ((flags & (1<<5)) == 0) {
            seconds += minutes*60;
            }
        if ((flags & (1<<1)) != 0) {
            if (append) {
                text += String.format(":%02d", seconds);
                }
            else
            if ((flags & (1<<5)) != 0) {
                if ((flags & (1<<9)) != 0)
                    text += String.format("%02d", seconds);
                else
                    text += String.format("%d", seconds);
                }
            else
                text += String.format("%d", seconds);
            }
        else if ((flags & (1<<4)) == 0) {
            fractions += seconds*100;
            }


        // A single f or l shows one fraction digit, the hundredths divided by 10; two letters show
        // the hundredths unpadded and three letters zero-pad them to two digits, so the pattern
        // "s.f" draws 5.25 as "5.2".
        if ((flags & (1<<0)) != 0) {
            if ((flags & (1<<4)) != 0) {
                if ((flags & (1<<8)) != 0)
                    text += String.format(".%02d", fractions);
                else
                    text += String.format(".%d", fractions);
                }
            else
                text += String.format(".%d", fractions/10);
        }


        drawText(canvas, text);
    }

    /**
     * Flags are built here from timeFormat, so readFields and load must both run before draw.
     */
    @Override
    public void load(DiveComputer diveComputer, ResourceCache resourceCache) {
        super.load(diveComputer, resourceCache);
        flags = 0;
        // The checks are nested because a doubled letter also contains the single one, so "hh"
        // sets bit 3 and bit 7, the latter showing hours even when they are zero.
        if (timeFormat.contains("h")) {
            flags |= (1<<3);
            if (timeFormat.contains("hh")) {
                flags |= (1<<7);
                }
            }
        if (timeFormat.contains("m")) {
            flags |= (1<<2);
            if (timeFormat.contains("mm")) {
                flags |= (1<<6);
                if (timeFormat.contains("mmm")) {
                    flags |= (1<<10);
                    }
                }
            }
        if (timeFormat.contains("s")) {
            flags |= (1<<1);
            if (timeFormat.contains("ss")) {
                flags |= (1<<5);
                if (timeFormat.contains("sss")) {
                    flags |= (1<<9);
                    }
                }
            }
        if (timeFormat.contains("f") || timeFormat.contains("l")) {
            flags |= (1<<0);
            if (timeFormat.contains("ff") || timeFormat.contains("ll")) {
                flags |= (1<<4);
                if (timeFormat.contains("fff") || timeFormat.contains("lll")) {
                    flags |= (1<<8);
                    }
                }
            }
    }

    @Override
    public boolean readFields(PropertyStore obj) {
        if (!super.readFields(obj)) {
            return false;
            }

        Holder<String> str = new Holder<String>();
        if (obj.readStringInto("timeFormatString", str)) {
            timeFormat = str.getValue();
            }
        else {
            // Without a pattern the indicator shows plain total seconds, because every larger unit
            // is folded down into seconds.
            timeFormat = "s";
            }

        return true;
    }

}
