/*
 * Shows a text label chosen from a list of value/label pairs instead of the number itself. The
 * value is first scaled and offset by the TextIndicator base, then matched against the list, and
 * the chosen label is drawn with the shared text format.
 */
package com.galrelin.common.libcomputer.indicator;

import android.graphics.Canvas;
import android.util.Pair;

import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;

import java.util.ArrayList;
import java.util.List;

//
// displays numeric value after list-indexed replacement
//
public class ReplacementTextIndicator extends TextIndicator {
    List<Pair<Float, String>> replacements = new ArrayList<Pair<Float, String>>();

    @Override
    public void draw(Canvas canvas, float dataValue) {
        dataValue = normalizeValue(dataValue);

        //
        // find closest suitable replacement
        //
        int idx = -1;
        // Index 0 is only the fallback; entries from index 1 compete, and among those whose value
        // is strictly below the data value the nearest, that is the largest, wins. With pairs 0
        // OFF, 10 LOW and 20 HIGH, a value of 15 gives LOW, 25 gives HIGH, and 10 or 5 give OFF;
        // an empty list draws an empty string.
        for (int i = 1; i < replacements.size(); ++i) {
            if (dataValue > replacements.get(i).first) {
                if (idx < 0 || Math.abs(dataValue - replacements.get(i).first) < Math.abs(dataValue - replacements.get(idx).first))
                    idx = i;
                }
            }
        if (idx == -1)
            idx = 0;

        String text = replacements.isEmpty() ? "" : replacements.get(idx).second;

        drawText(canvas, text);
    }

    @Override
    public boolean readFields(PropertyStore obj) {
        if (!super.readFields(obj)) {
            return false;
            }
        Holder<String> str = new Holder<String>();
        Holder<Float> fnum = new Holder<Float>();

        // Without the key the list is left as it is and the read still succeeds.
        if (!obj.startElement("replacements")) {
            return true;
            }

        replacements = new ArrayList<Pair<Float, String>>();
        Object it = obj.nextElement(null, "replacement");
        while (it != null) {
            obj.readStringInto("displayText", str);
            obj.readFloat("value", fnum);
            @SuppressWarnings({"RedundantTypeArguments", "unchecked"})
            Pair<Float, String> pair = new Pair<Float, String>(fnum.getValue(), str.getValue());
            replacements.add(pair);

            it = obj.nextElement(it, "replacement");
            }
        obj.endElement();

        return true;
    }

}
