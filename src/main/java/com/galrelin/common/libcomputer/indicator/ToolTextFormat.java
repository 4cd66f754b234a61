/*
 * Describes how text is laid out: a font name, a colour and a packed alignment, which it turns
 * into a Paint and a baseline Path for Canvas.drawTextOnPath. readFields stores the settings, and
 * prepare resolves the font by name among the dive computer's fonts and builds the paint.
 * computeBounds and createPath then place the text; both read the resolved font, so they use a
 * size and fixer of 0 until prepare has found it.
 */
package com.galrelin.common.libcomputer.indicator;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.galrelin.common.libcomputer.DiveComputer;
import com.galrelin.common.libcomputer.DiveComputerFont;
import com.galrelin.common.libcomputer.ResourceCache;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.Serializable;

import java.util.List;

public class ToolTextFormat extends Serializable {
    // alignment: horizontal part in bits 0x07, vertical part in bits 0x70
    private static final int HCENTER = 1;
    private static final int LEFT = 3;
    private static final int RIGHT = 5;
    private static final int VCENTER = 16;
    private static final int TOP = 48;
    private static final int BOTTOM = 80;

    public String font;
    public DiveComputerFont computerFont;
    public int color;
    public int alignment;

    public Typeface typeface;
    public Paint paint;

    public Path createPath(Point beginOffset, Point screenSize) {
        Rect bounds = computeBounds(beginOffset, screenSize);
        Path path = new Path();

        // For left alignment, computeBounds has already moved bounds.left back by the same fixer,
        // so the start point returns to beginOffset.x: with offset 50 and fixer 2, bounds.left is
        // 48 and the path starts at 50.
        int o = computerFont != null ? computerFont.getSystemFontFixer() : 0;
        if ((alignment & 0x07) == LEFT) {
            path.moveTo(o+bounds.left, bounds.bottom);
            path.lineTo(240*5/4, bounds.bottom);
            }
        else if ((alignment & 0x07) == RIGHT) {
            path.moveTo(0, bounds.bottom);
            path.lineTo(bounds.right, bounds.bottom);
            }
        else {
            // Centred text gets a path extended equally on both sides by the smaller of its
            // margins to 0 and to 300 (240*5/4), which keeps the midpoint at the box centre: left
            // 100 and right 160 give an offset of 100 and a path from 0 to 260, centred on 130.
            int offset = Math.min(bounds.left, 240*5/4-bounds.right);
            path.moveTo(bounds.left-offset, bounds.bottom);
            path.lineTo(bounds.right+offset, bounds.bottom);
            }
        return path;
    }

    public void prepare(DiveComputer diveComputer, ResourceCache resourceCache) {
        computerFont = null;
        List<DiveComputerFont> fonts = diveComputer.getFonts();
        // The first font whose name matches wins; with no match the paint is set to null.
        for (int i = 0; i < fonts.size(); ++i) {
            if (fonts.get(i).getName().equals(font)) {
                computerFont = fonts.get(i);
                break;
            }
        }

        if (computerFont != null) {
            typeface = resourceCache.getTypeface(computerFont.getSystemFontFile());
            paint = new Paint();
            paint.setTypeface(typeface);
            paint.setTextSize(computerFont.getSystemFontSize()*1.4f);
            paint.setColor(color);
            paint.setAntiAlias(true);

            // The paint's alignment matches the path shape built in createPath: left text starts
            // at the path start, right text ends at its end, and centred text sits on its
            // midpoint.
            if ((alignment & 0x07) == LEFT)
                paint.setTextAlign(Paint.Align.LEFT);
            else if ((alignment & 0x07) == RIGHT)
                paint.setTextAlign(Paint.Align.RIGHT);
            else
                if ((alignment & 0x07) == HCENTER)
                    paint.setTextAlign(Paint.Align.CENTER);
            }
        else
            paint = null;
    }


    @Override
    public boolean readFields(PropertyStore obj) {
        boolean result = true;

        Holder<String> str = new Holder<String>();
        Holder<Integer> iclr = new Holder<Integer>();
        boolean check;

        check = obj.readStringInto("font", str);
        if (check) {
            font = str.getValue();
            }
        else {
            return false;
            }

        check = obj.readColor("color", iclr);
        if (check) {
            color = iclr.getValue();
            }
        else {
            color = -1;
            }

        obj.readStringInto("horizAlignment", str);
        String horizAlignment = str.getValue();
        obj.readStringInto("vertAlignment", str);
        String vertAlignment = str.getValue();

        // An unrecognised alignment word keeps the centre default.
        int hAlign = HCENTER;
        if (horizAlignment.equals("hCenter"))
             hAlign = HCENTER;
        else if (horizAlignment.equals("right"))
             hAlign = RIGHT;
        else if (horizAlignment.equals("left"))
             hAlign = LEFT;

        int vAlign = VCENTER;
        if (vertAlignment.equals("vCenter"))
            vAlign = VCENTER;
        else if (vertAlignment.equals("top"))
            vAlign = TOP;
        else if (vertAlignment.equals("bottom"))
            vAlign = BOTTOM;

        // Horizontal values fit in bits 0x07 and vertical ones in 0x70, so both survive in one
        // int; left with top gives 3 | 48 = 51.
        alignment = hAlign & 0x07 | vAlign & 0x70;

        return result;
    }

    public Rect computeBounds(Point beginOffset, Point screenSize) {
        Rect bounds = new Rect();
        bounds.left = beginOffset.x;
        bounds.right = beginOffset.x+screenSize.x;

        // Left alignment widens the bounds leftward by the font's fixer, or by nothing when the
        // font did not resolve.
        if ((alignment & 0x07) == LEFT)
            bounds.left -= computerFont != null ? computerFont.getSystemFontFixer() : 0;
        else if ((alignment & 0x07) == LEFT)
            bounds.right += computerFont.getSystemFontFixer();

        int systemFontSize = computerFont == null ? 0 : computerFont.getSystemFontSize();

        if ((alignment & 0x70) == TOP) {
            bounds.top = beginOffset.y;
            bounds.bottom = beginOffset.y+systemFontSize+1;
            }
        else if ((alignment & 0x70) == BOTTOM) {
            bounds.top = beginOffset.y+screenSize.y-systemFontSize-1;
            bounds.bottom = beginOffset.y+screenSize.y;
            }
        else if ((alignment & 0x70) == VCENTER) {
            // Vertical centring splits the spare height evenly and shifts the box up one pixel: a
            // 30-pixel field with font size 20 gives a margin of 5, so the box runs from
            // offset.y+4 to offset.y+24.
            int vMargin = (screenSize.y-systemFontSize)/2;
            bounds.top = vMargin-1+beginOffset.y;
            bounds.bottom = beginOffset.y+screenSize.y-vMargin-1;
            }
        return bounds;
    }
}
