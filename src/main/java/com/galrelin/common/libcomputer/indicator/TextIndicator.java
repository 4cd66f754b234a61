/*
 * Renders a string produced by a subclass along a horizontal path, adding value scaling, an
 * optional prefix and suffix, and the path and paint from ToolTextFormat. Subclasses convert the
 * value and call drawText. Calls must come in the order readFields, then load, which resolves the
 * font and builds the paint, then setBounds, because the path depends on the resolved font size.
 */
package com.galrelin.common.libcomputer.indicator;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;

import com.galrelin.common.libcomputer.DiveComputer;
import com.galrelin.common.libcomputer.ResourceCache;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;

//
// base class for all textual information fields
// draws given text according to specified format
//
public abstract class TextIndicator extends DiveComputerIndicator {
    protected ToolTextFormat format = new ToolTextFormat();
    protected Path path;
    protected float valueMultiplier;
    protected float valueOffset;

    protected String prefix;
    protected String suffix;

    @Override
    protected float normalizeValue(float value) {
        // The value is scaled before it is offset and then passed to the base normalization; with
        // multiplier 0.1 and offset 2, a raw 50 becomes 7.
        return super.normalizeValue(valueMultiplier*value+valueOffset);
    }

    protected void drawText(Canvas canvas, String text) {
        if (prefix == null && suffix == null)
            canvas.drawTextOnPath(text, path, 0, 0, format.paint);
        else {
            // Prefix and suffix are joined around the text only when at least one of them is set;
            // a missing one adds nothing.
            String prelude = prefix != null ? text = prefix+text : text;
            prelude = suffix != null ? prelude+suffix : prelude;
            canvas.drawTextOnPath(prelude, path, 0, 0, format.paint);
            }
    }

    @Override
    public void setBounds(Point screenSize, Point offset) {
        path = format.createPath(offset, screenSize);
    }

    @Override
    public void load(DiveComputer diveComputer, ResourceCache resourceCache) {
        format.prepare(diveComputer, resourceCache);
    }

    @Override
    public boolean readFields(PropertyStore obj) {
        if (!super.readFields(obj))
            return false;

        Holder<Float> flt = new Holder<Float>();
        Holder<String> str = new Holder<String>();
        boolean result;
        result = format.readFields(obj);
        //noinspection AutoBoxing
        if (obj.readFloat("valueOffset", flt)) {
            valueOffset = flt.getValue();
            }
        else
            valueOffset = 0;

        //noinspection AutoBoxing
        if (obj.readFloat("valueMultiplier", flt)) {
            valueMultiplier = flt.getValue();
            }
        else
            valueMultiplier = 1;

        if (obj.readStringInto("prefix", str)) {
            prefix = str.getValue();
            }
        else
            prefix = null;

        if (obj.readStringInto("sufix", str)) {
            suffix = str.getValue();
            }
        else
            suffix = null;

        return result;
    }
}
