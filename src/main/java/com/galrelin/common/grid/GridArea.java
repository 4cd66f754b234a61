/*
 * Maps between chart values and screen pixels, and holds the settings a renderer reads. Each axis
 * has a value range stretched over a pixel rectangle, which padding can shrink. valueToPixel and
 * pixelToValue apply this mapping in opposite directions, and both clamp into the range. The
 * nested setting classes are inner classes, so they are built through an existing instance, as in
 * ga.new AxisLabels(paint), and stored in xLabels, yLabels and gridLines, which start null.
 */
package com.galrelin.common.grid;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

public class GridArea {

    public static enum LabelFormat {
        Value, Multiply, MinutesSeconds, HoursMinutesSeconds
    }

    /**
     * Settings for one axis line and its ticks and labels. The constants are bit flags combined in
     * alignment and tickSides. The low two bits pick TOP/BOTTOM and are read through VALIGMASK;
     * the next two pick LEFT/RIGHT through HALIGNMASK. BOTH equals VALIGMASK, meaning both
     * vertical bits are set.
     */
    public class AxisLabels {
        public boolean visible = true;
        /* alignment for Vertical axis (right, left) */
        public final static int LEFT = 0x4;
        public final static int RIGHT = 0x8;
        /* alignment for Horizontal axis (top, bottom) */
        public final static int TOP = 0x2;
        public final static int BOTTOM = 0x1;
        /* both mask */
        public final static int HALIGNMASK = 0xC;
        public final static int VALIGMASK = 0x3;
        public final static int BOTH = 0x3;
        public int alignment;
        /* tick settings */
        public boolean showTicks = true;
        public boolean showLabels = true;
        public byte tickSides;
        /**
         * Every tickInterval-th tick, counting from the first one drawn, is long and labelled, and
         * the rest are short; 0 or less makes every tick short and unlabelled.
         */
        public int tickInterval = 2;
        public Paint paint;
        public String format;
        public LabelFormat labelType = LabelFormat.Value;
        public float multiplier;
        public float rotation;
        /**
         * Value distance between ticks; tickOffset shifts the sequence on an increasing axis, so
         * step 0.5 with offset 0.1 gives ticks at 0.1, 0.6, 1.1.
         */
        public float tickStep;
        public float tickOffset;

        public AxisLabels(Paint paint) {
            this.paint = paint;
        }
    }

    public class GridLines {
        public final static int LEFT = 0x4;
        public final static int RIGHT = 0x8;
        public final static int TOP = 0x2;
        public final static int BOTTOM = 0x1;
        public final static int HALIGNMASK = 0xC;
        public final static int VALIGMASK = 0x3;
        public int alignment;
        public float xStep;
        public float yStep;
        public boolean enabled = true;
        public boolean showVertical = true;
        public boolean showHorizontal = true;
        public Paint paint;

        public GridLines(Paint paint) {
            this.paint = paint;
        }
    }

    /**
     * Inset on each side of bounds; null means the whole bounds area is used.
     */
    public Rect padding;
    public Rect bounds;
    public float xMin = 0;
    public float xMax = 1;
    /*
     * yMin maps to the top edge and yMax to the bottom edge; the defaults
     * (yMin = 1, yMax = 0) draw larger values higher
     */
    public float yMax = 0;
    public float yMin = 1;
    public AxisLabels xLabels;
    public AxisLabels yLabels;
    public GridLines gridLines;

    public GridArea() {
        bounds = new Rect(0, 0, 1, 1);
    }

    /**
     * Keeps the given Rect object itself, so later changes to it move the grid.
     */
    public GridArea(Rect rc) {
        bounds = rc;
    }

    /* convert PointF(value_x, value_y) to PointF(pixel_x, pixel_y) */
    public PointF valueToPixel(PointF pv) {
        // Without bounds there is nothing to map onto, so the padding's top-left corner or the
        // origin is returned.
        if (bounds == null) {
            if (padding == null)
                return new PointF(0, 0);
            else
                return new PointF(padding.left, padding.top);
        }
        float kx, ky;
        // Fraction along the range, clamped to [0,1], so values past either end stick to the edge;
        // a zero-width range maps every value to the left.
        if (xMax != xMin) {
            kx = (pv.x - xMin) / (xMax - xMin);
            if (kx < 0)
                kx = 0;
            else if (kx > 1)
                kx = 1;
        } else
            kx = 0;
        // With the defaults yMin 1 and yMax 0, value 0.25 gives ky = (0.25 - 1) / (0 - 1) = 0.75,
        // three quarters of the way down.
        if (yMax != yMin) {
            ky = (pv.y - yMin) / (yMax - yMin);
            if (ky < 0)
                ky = 0;
            else if (ky > 1)
                ky = 1;
        } else
            ky = 0;

        // Offsets are truncated to whole pixels: with xMin 0, xMax 10, left 0 and width 200, x =
        // 2.5 maps to 0.25 * 200 = 50.
        if (padding == null) {
            return new PointF(bounds.left + (int) (kx * bounds.width()), bounds.top + (int) (ky * bounds.height()));
        } else {
            return new PointF(bounds.left + padding.left + (int) (kx * (bounds.width() - padding.left - padding.right)),
                    bounds.top + padding.top + (int) (ky * (bounds.height() - padding.top - padding.bottom)));
        }
    }

    /* convert PointF(pixel_x, pixel_y) to PointF(value_x, value_y) */
    public PointF pixelToValue(PointF pp) {
        float kx, ky;
        if (bounds == null || bounds.width() <= 0)
            kx = ky = 0;
        else {
            if (padding == null) {
                kx = (pp.x - bounds.left) / bounds.width();
            } else {
                // No truncation here, so a round trip through valueToPixel may come back up to one
                // pixel's worth of value short.
                kx = (pp.x - bounds.left - padding.left) / (bounds.width() - padding.left - padding.right);
            }
            if (kx < 0)
                kx = 0;
            else if (kx > 1)
                kx = 1;
        }

        if (bounds == null || bounds.height() <= 0)
            ky = 0;
        else {
            if (padding == null)
                ky = (pp.y - bounds.top) / bounds.height();
            else
                ky = (pp.y - bounds.top - padding.top) / (bounds.height() - padding.top - padding.bottom);
            if (ky < 0)
                ky = 0;
            else if (ky > 1)
                ky = 1;
        }
        // Fraction back to values; with yMin 1 and yMax 0, ky 0.75 gives 0.75 * (0 - 1) + 1 =
        // 0.25.
        return new PointF(kx * (xMax - xMin) + xMin, ky * (yMax - yMin) + yMin);
    }
}
