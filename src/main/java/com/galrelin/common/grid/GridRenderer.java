/*
 * Draws a GridArea onto an Android Canvas in a fixed order: grid lines first, then the x axis with
 * its ticks and labels, then the y axis, so the axes paint over the grid. Every routine is static
 * and keeps no state between calls. Each part is skipped when its settings object is null or
 * switched off. Tick and grid positions come from dividing the value range into steps, turning one
 * step into a pixel distance, and walking from the first aligned value across the padded
 * rectangle. drawPoint and drawLine plot single values through GridArea.valueToPixel.
 */
package com.galrelin.common.grid;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

public class GridRenderer {

    /**
     * Without padding this returns the area's own bounds object rather than a copy, so changing
     * the result changes the area.
     */
    private static Rect getInnerRect(GridArea ga) {
        Rect innerRect;
        if (ga.padding == null) {
            innerRect = ga.bounds;
        } else {
            innerRect = new Rect(ga.bounds);
            innerRect.left += ga.padding.left;
            innerRect.top += ga.padding.top;
            innerRect.right -= ga.padding.right;
            innerRect.bottom -= ga.padding.bottom;
        }
        return innerRect;
    }

    /**
     * Range ends are ordered with min/max so inverted ranges, such as the default y range, work
     * too; the ends themselves count as inside.
     */
    private static boolean isOutside(PointF value, GridArea ga) {
        float lessX = Math.min(ga.xMax, ga.xMin);
        float moreX = Math.max(ga.xMax, ga.xMin);
        if (value.x < lessX || value.x > moreX)
            return true;
        lessX = Math.min(ga.yMax, ga.yMin);
        moreX = Math.max(ga.yMax, ga.yMin);
        if (value.y < lessX || value.y > moreX)
            return true;
        return false;
    }

    public static void drawPoint(Canvas c, PointF p, Paint paint, GridArea ga) {
        // Fixed radius of 10 pixels.
        if (isOutside(p, ga))
            return;
        PointF tmp = ga.valueToPixel(p);
        c.drawCircle(tmp.x, tmp.y, 10, paint);
    }

    public static void drawLine(Canvas c, PointF p1, PointF p2, Paint paint, GridArea ga) {
        // Skipped only when both ends are outside; valueToPixel clamps an outside end to the edge,
        // so that end is pinned there rather than cut at the border.
        if (isOutside(p1, ga) && isOutside(p2, ga))
            return;
        PointF tmp1 = ga.valueToPixel(p1);
        PointF tmp2 = ga.valueToPixel(p2);
        c.drawLine(tmp1.x, tmp1.y, tmp2.x, tmp2.y, paint);
    }

    /**
     * Formats value by labelType and draws it at an anchor taken from the box l,t,r,b and the
     * alignment bits; with no format set, the time types use %d and the rest use %f.
     */
    private static void drawLabel(Canvas c, float l, float t, float r, float b, float value,
            GridArea.AxisLabels labels) {
        String caption, format;
        if (labels.format == null) {
            if (labels.labelType == GridArea.LabelFormat.HoursMinutesSeconds
                    || labels.labelType == GridArea.LabelFormat.MinutesSeconds) {
                format = "%d";
            } else {
                format = "%f";
            }
        } else {
            format = labels.format;
        }
        switch (labels.labelType) {
            case Value:
            default:
                caption = String.format(format, value);
                break;
            case Multiply:
                caption = String.format(format, value * labels.multiplier);
                break;
            // 3725 seconds gives 3725/3600 = 1, (3725 % 3600)/60 = 2 and 3725 % 60 = 5, so a
            // format such as %d:%02d:%02d prints 1:02:05.
            case HoursMinutesSeconds:
                caption = String.format(format, (int) (value / 3600), (int) (((int) value % 3600) / 60),
                        ((int) value % 60));
                break;
            case MinutesSeconds:
                caption = String.format(format, (int) (value / 60), ((int) value % 60));
                break;
        }
        float tl, tt, tr, tb;
        // Baseline: with neither or both vertical bits it sits half a text size below the box
        // middle, roughly centring the glyphs. TOP puts it on t; BOTTOM puts it one text size
        // below b, so the text hangs under the box.
        switch (labels.alignment & GridArea.AxisLabels.VALIGMASK) {
            default:
                tt = (t + b + labels.paint.getTextSize()) / 2;
                break;
            case GridArea.AxisLabels.TOP:
                tt = t;
                break;
            case GridArea.AxisLabels.BOTTOM:
                tt = b + labels.paint.getTextSize();
                break;
        }
        // How the text lies around this x also depends on the paint's own text alignment.
        switch (labels.alignment & GridArea.AxisLabels.HALIGNMASK) {
            default:
                tl = (l + r) / 2;
                break;
            case GridArea.AxisLabels.LEFT:
                tl = l;
                break;
            case GridArea.AxisLabels.RIGHT:
                tl = r;
                break;
        }
        // Rotates about the anchor and is undone after drawing, so later drawing on the canvas is
        // not rotated.
        if (labels.rotation != 0)
            c.rotate(labels.rotation, tl, tt);
        // Text is drawn filled even when the paint strokes the axis; the old style is restored
        // because the same paint then draws the ticks.
        Paint.Style oldStyle = labels.paint.getStyle();
        labels.paint.setStyle(Paint.Style.FILL);
        c.drawText(caption, tl, tt, labels.paint);
        labels.paint.setStyle(oldStyle);
        if (labels.rotation != 0)
            c.rotate(-labels.rotation, tl, tt);
    }

    /**
     * valueLeft and valueRight are the values at the left and right edges and may come in either
     * order.
     */
    private static void drawXTicks(Canvas c, Rect innerRect, GridArea.AxisLabels labels, float valueLeft, float valueRight) {
        if (labels == null || !labels.visible)
            return;
        PointF p1, p2;
        // The axis runs through the middle for BOTH and along the top or bottom edge otherwise.
        // With no vertical bit, no axis line is drawn and p1 stays null, so ticks must then be
        // off.
        if ((labels.alignment & GridArea.AxisLabels.VALIGMASK) == GridArea.AxisLabels.BOTH) {
            p1 = new PointF(innerRect.left, innerRect.top + innerRect.height() / 2);
            p2 = new PointF(innerRect.right, innerRect.top + innerRect.height() / 2);
        } else if ((labels.alignment & GridArea.AxisLabels.VALIGMASK) == GridArea.AxisLabels.TOP) {
            p1 = new PointF(innerRect.left, innerRect.top);
            p2 = new PointF(innerRect.right, innerRect.top);
        } else if ((labels.alignment & GridArea.AxisLabels.VALIGMASK) == GridArea.AxisLabels.BOTTOM) {
            p1 = new PointF(innerRect.left, innerRect.bottom);
            p2 = new PointF(innerRect.right, innerRect.bottom);
        } else {
            p1 = p2 = null;
        }
        if (p1 != null && p2 != null)
            c.drawLine(p1.x, p1.y, p2.x, p2.y, labels.paint);
        if (labels.showTicks && (labels.tickSides & (GridArea.AxisLabels.BOTTOM | GridArea.AxisLabels.TOP)) != 0) {
            float shortTopTick, longTopTick;
            float mShortBottomTick, longBottomTick;
            float tickSize;
            // Tick length follows the stroke width for stroking paints and is 2 for filling ones,
            // then doubles: stroke 1.5 gives 3 px short ticks and 6 px long ticks on each enabled
            // side.
            if (labels.paint != null && labels.paint.getStyle() != Paint.Style.FILL)
                tickSize = labels.paint.getStrokeWidth();
            else
                tickSize = 2;
            tickSize *= 2;
            if ((labels.tickSides & GridArea.AxisLabels.TOP) == GridArea.AxisLabels.TOP) {
                shortTopTick = p1.y - tickSize;
                longTopTick = p1.y - 2 * tickSize;
            } else
                shortTopTick = longTopTick = p1.y;
            if ((labels.tickSides & GridArea.AxisLabels.BOTTOM) == GridArea.AxisLabels.BOTTOM) {
                mShortBottomTick = p1.y + tickSize;
                longBottomTick = p1.y + 2 * tickSize;
            } else
                mShortBottomTick = longBottomTick = p1.y;
            int tickIndex = 0;
            // coef first holds the number of steps across the range and pixPerCoef the pixels per
            // step; coef is then reused as the fraction of a step from the start edge to the first
            // tick.
            float coef = Math.abs(valueRight - valueLeft) / labels.tickStep;
            float pixPerCoef = innerRect.width() / (coef);
            float x, value;
            // Example: left 0.3, right 2.3, step 0.5, offset 0 and width 400 give 4 steps of 100
            // px. ceil(0.6) = 1 puts the first tick at 0.5, 0.4 of a step (40 px) in, followed by
            // 1.0, 1.5 and 2.0.
            if (valueLeft < valueRight) {
                coef = (((int) Math.ceil((valueLeft - labels.tickOffset) / labels.tickStep)) * labels.tickStep - valueLeft
                        + labels.tickOffset) / labels.tickStep;
                value = valueLeft + coef * labels.tickStep;
                x = p1.x + pixPerCoef * coef;
                while (value <= valueRight) {
                    // tickIndex counts every tick, so in that example with tickInterval 2 the
                    // ticks at 0.5 and 1.5 get long marks and labels.
                    if (labels.tickInterval > 0 && tickIndex++ % labels.tickInterval == 0) {
                        c.drawLine(x, longTopTick, x, longBottomTick, labels.paint);
                        if (labels.showLabels) {
                            // Switches on the whole alignment value, so a horizontal bit set
                            // alongside sends the label to the centred default.
                            switch (labels.alignment) {
                                case GridArea.AxisLabels.TOP:
                                    drawLabel(c, x, longTopTick, x, p1.y, value, labels);
                                    break;
                                case GridArea.AxisLabels.BOTTOM:
                                    drawLabel(c, x, p1.y, x, longBottomTick, value, labels);
                                    break;
                                case GridArea.AxisLabels.BOTH:
                                default:
                                    drawLabel(c, x, longTopTick, x, longBottomTick, value, labels);
                            }
                        }
                    } else
                        c.drawLine(x, shortTopTick, x, mShortBottomTick, labels.paint);
                    x += pixPerCoef;
                    value += labels.tickStep;
                }
            } else {
                // Decreasing axis: the first tick is the smallest multiple of tickStep at or above
                // valueRight, measured in from the right end, and the walk moves left while values
                // grow toward valueLeft.
                coef = (((int) Math.ceil(valueRight / labels.tickStep)) * labels.tickStep - valueRight) / labels.tickStep;
                value = valueRight + coef * labels.tickStep;
                x = p2.x - pixPerCoef * coef;
                while (value <= valueLeft) {
                    if (labels.tickInterval > 0 && tickIndex++ % labels.tickInterval == 0) {
                        c.drawLine(x, longTopTick, x, longBottomTick, labels.paint);
                        if (labels.showLabels) {
                            switch (labels.alignment) {
                                case GridArea.AxisLabels.TOP:
                                    drawLabel(c, x, longTopTick, x, p1.y, value, labels);
                                    break;
                                case GridArea.AxisLabels.BOTTOM:
                                    drawLabel(c, x, p1.y, x, longBottomTick, value, labels);
                                    break;
                                case GridArea.AxisLabels.BOTH:
                                default:
                                    drawLabel(c, x, longTopTick, x, longBottomTick, value, labels);
                            }
                        }
                    } else
                        c.drawLine(x, shortTopTick, x, mShortBottomTick, labels.paint);
                    x -= pixPerCoef;
                    value += labels.tickStep;
                }
            }
        }
    }

    /**
     * Vertical counterpart of drawXTicks. drawGrid passes yMax as valueTop and yMin as
     * valueBottom, so with the defaults (yMax 0, yMin 1) the increasing branch runs, starting at
     * the bottom edge and moving up.
     */
    private static void drawYTicks(Canvas c, Rect innerRect, GridArea.AxisLabels labels, float valueTop, float valueBottom) {
        if (labels == null || !labels.visible)
            return;
        PointF p1, p2;
        // Both horizontal bits centre the axis, otherwise it goes on the right or left edge; with
        // neither bit, no axis line is drawn and p1 is null.
        if ((labels.alignment & GridArea.AxisLabels.HALIGNMASK) == GridArea.AxisLabels.HALIGNMASK) {
            p1 = new PointF(innerRect.left + innerRect.width() / 2, innerRect.top);
            p2 = new PointF(innerRect.left + innerRect.width() / 2, innerRect.bottom);
        } else if ((labels.alignment & GridArea.AxisLabels.HALIGNMASK) == GridArea.AxisLabels.RIGHT) {
            p1 = new PointF(innerRect.right, innerRect.top);
            p2 = new PointF(innerRect.right, innerRect.bottom);
        } else if ((labels.alignment & GridArea.AxisLabels.HALIGNMASK) == GridArea.AxisLabels.LEFT) {
            p1 = new PointF(innerRect.left, innerRect.top);
            p2 = new PointF(innerRect.left, innerRect.bottom);
        } else {
            p1 = p2 = null;
        }
        if (p1 != null && p2 != null)
            c.drawLine(p1.x, p1.y, p2.x, p2.y, labels.paint);
        if (labels.showTicks && (labels.tickSides & (GridArea.AxisLabels.LEFT | GridArea.AxisLabels.RIGHT)) != 0) {
            float shortLeftTick, longLeftTick;
            float shortRightTick, longRightTick;
            float tickSize;
            if (labels.paint != null && labels.paint.getStyle() != Paint.Style.FILL)
                tickSize = labels.paint.getStrokeWidth();
            else
                tickSize = 2;
            tickSize *= 2;
            if ((labels.tickSides & GridArea.AxisLabels.LEFT) == GridArea.AxisLabels.LEFT) {
                shortLeftTick = p1.x - tickSize;
                longLeftTick = p1.x - 2 * tickSize;
            } else
                shortLeftTick = longLeftTick = p1.x;
            if ((labels.tickSides & GridArea.AxisLabels.RIGHT) == GridArea.AxisLabels.RIGHT) {
                shortRightTick = p1.x + tickSize;
                longRightTick = p1.x + 2 * tickSize;
            } else
                shortRightTick = longRightTick = p1.x;
            int tickIndex = 0;
            float coef = Math.abs(valueBottom - valueTop) / labels.tickStep;
            float pixPerCoef = innerRect.height() / (coef);
            float y, value;
            if (valueTop < valueBottom) {
                coef = (((int) Math.ceil((valueTop - labels.tickOffset) / labels.tickStep)) * labels.tickStep - valueTop
                        + labels.tickOffset) / labels.tickStep;
                value = valueTop + coef * labels.tickStep;
                y = p2.y - pixPerCoef * coef;
                while (value <= valueBottom) {
                    if (labels.tickInterval > 0 && tickIndex++ % labels.tickInterval == 0) {
                        c.drawLine(longLeftTick, y, longRightTick, y, labels.paint);
                        if (labels.showLabels) {
                            switch (labels.alignment) {
                                case GridArea.AxisLabels.LEFT:
                                    // The label box starts two tick sizes beyond the long tick and
                                    // ends at the axis. Its vertical bits are 0 here, so the
                                    // baseline falls half a text size below the tick, roughly
                                    // centring the text on it.
                                    drawLabel(c, longLeftTick - 2 * tickSize, y, p1.x, y, value, labels);
                                    break;
                                case GridArea.AxisLabels.RIGHT:
                                    drawLabel(c, p1.x, y, longRightTick, y, value, labels);
                                    break;
                                case GridArea.AxisLabels.BOTH:
                                default:
                                    drawLabel(c, longLeftTick, y, longRightTick, y, value, labels);
                            }
                        }
                    } else
                        c.drawLine(shortLeftTick, y, shortRightTick, y, labels.paint);
                    y -= pixPerCoef;
                    value += labels.tickStep;
                }
            } else {
                // Decreasing branch: starts at the top edge and walks down while values grow
                // toward valueTop.
                coef = (((int) Math.ceil(valueBottom / labels.tickStep)) * labels.tickStep - valueBottom) / labels.tickStep;
                value = valueBottom + coef * labels.tickStep;
                y = p1.y + pixPerCoef * coef;
                while (value <= valueTop) {
                    if (labels.tickInterval > 0 && tickIndex++ % labels.tickInterval == 0) {
                        c.drawLine(longLeftTick, y, longRightTick, y, labels.paint);
                        if (labels.showLabels) {
                            switch (labels.alignment) {
                                case GridArea.AxisLabels.LEFT:
                                    drawLabel(c, longLeftTick - 2 * tickSize, y, p1.x, y, value, labels);
                                    break;
                                case GridArea.AxisLabels.RIGHT:
                                    drawLabel(c, p1.x, y, longRightTick, y, value, labels);
                                    break;
                                case GridArea.AxisLabels.BOTH:
                                default:
                                    drawLabel(c, longLeftTick, y, longRightTick, y, value, labels);
                            }
                        }
                    } else
                        c.drawLine(shortLeftTick, y, shortRightTick, y, labels.paint);
                    y += pixPerCoef;
                    value += labels.tickStep;
                }
            }
        }
    }

    /**
     * Only the pixel spacing (range divided by step) comes from the values; the alignment bits
     * decide where the first line goes.
     */
    private static void drawGridLines(Canvas c, Rect innerRect, GridArea.GridLines gridLines,
            float valueLeft, float valueRight, float valueTop, float valueBottom) {
        if (gridLines == null || !gridLines.enabled)
            return;
        if (gridLines.showVertical) {
            float coef, pixPerCoef, x;
            // Orders the ends so the step count and pixel step are positive before alignment picks
            // a direction.
            if (valueLeft > valueRight) {
                float tmp = valueRight;
                valueRight = valueLeft;
                valueLeft = tmp;
            }
            coef = (valueRight - valueLeft) / gridLines.xStep;
            pixPerCoef = innerRect.width() / (coef);
            PointF pt1, pt2;
            // calc first pixel
            if ((gridLines.alignment & GridArea.GridLines.HALIGNMASK) == GridArea.GridLines.HALIGNMASK) {
                // center the lines in the rect
                x = innerRect.width() % ((int) pixPerCoef) / 2;
                pt1 = new PointF(innerRect.left + x, innerRect.top);
                pt2 = new PointF(innerRect.left + x, innerRect.bottom);
            } else {
                if ((gridLines.alignment & GridArea.GridLines.HALIGNMASK) == GridArea.GridLines.RIGHT) {
                    // use right alignment
                    pt1 = new PointF(innerRect.right, innerRect.top);
                    pt2 = new PointF(innerRect.right, innerRect.bottom);
                    // A negative step makes the loop below walk leftwards from the right edge.
                    pixPerCoef *= -1;
                } else if ((gridLines.alignment & GridArea.GridLines.HALIGNMASK) == GridArea.GridLines.LEFT) {
                    // use left alignment
                    pt1 = new PointF(innerRect.left, innerRect.top);
                    pt2 = new PointF(innerRect.left, innerRect.bottom);
                } else {
                    // use auto
                    coef = (((int) Math.ceil(valueLeft / gridLines.xStep)) * gridLines.xStep - valueLeft) / gridLines.xStep;
                    pt1 = new PointF(innerRect.left + coef * pixPerCoef, innerRect.top);
                    pt2 = new PointF(innerRect.left + coef * pixPerCoef, innerRect.bottom);
                }
            }
            // draw lines
            while (pixPerCoef > 0 ? pt1.x <= innerRect.right : pt1.x >= innerRect.left) {
                c.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, gridLines.paint);
                pt1.x += pixPerCoef;
                pt2.x += pixPerCoef;
            }
        }

        if (gridLines.showHorizontal) {
            float coef, pixPerCoef, y;
            if (valueTop > valueBottom) {
                float tmp = valueBottom;
                valueBottom = valueTop;
                valueTop = tmp;
            }
            coef = (valueBottom - valueTop) / gridLines.yStep;
            pixPerCoef = innerRect.height() / (coef);
            PointF pt1, pt2;
            // calc first pixel
            if ((gridLines.alignment & GridArea.GridLines.VALIGMASK) == GridArea.GridLines.VALIGMASK) {
                // center the lines in the rect
                y = (innerRect.height() % ((int) pixPerCoef)) / 2;
                pt1 = new PointF(innerRect.left, innerRect.top + y);
                pt2 = new PointF(innerRect.right, innerRect.top + y);
            } else {
                // The both-bits case was handled above, so the BOTTOM bit alone here means bottom
                // alignment.
                if ((gridLines.alignment & GridArea.GridLines.BOTTOM) == GridArea.GridLines.BOTTOM) {
                    // use bottom alignment
                    pt1 = new PointF(innerRect.left, innerRect.bottom);
                    pt2 = new PointF(innerRect.right, innerRect.bottom);
                    pixPerCoef *= -1;
                } else if ((gridLines.alignment & GridArea.GridLines.VALIGMASK) == GridArea.GridLines.TOP) {
                    // use top alignment
                    pt1 = new PointF(innerRect.left, innerRect.top);
                    pt2 = new PointF(innerRect.right, innerRect.top);
                } else {
                    // use auto
                    coef = (((int) Math.ceil(valueTop / gridLines.yStep)) * gridLines.yStep - valueTop)
                            / gridLines.yStep;
                    pt1 = new PointF(innerRect.left, innerRect.top + coef * pixPerCoef);
                    pt2 = new PointF(innerRect.right, innerRect.top + coef * pixPerCoef);
                }
            }
            // draw lines
            while (pixPerCoef > 0 ? pt1.y <= innerRect.bottom : pt1.y >= innerRect.top) {
                c.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, gridLines.paint);
                pt1.y += pixPerCoef;
                pt2.y += pixPerCoef;
            }
        }
    }

    /**
     * Draws nothing for a null area; grid lines go first so the axes and ticks paint over them.
     */
    public static void drawGrid(Canvas c, GridArea ga) {
        if (ga == null)
            return;
        Rect innerRect = getInnerRect(ga);
        drawGridLines(c, innerRect, ga.gridLines, ga.xMin, ga.xMax, ga.yMax, ga.yMin);
        drawXTicks(c, innerRect, ga.xLabels, ga.xMin, ga.xMax);
        drawYTicks(c, innerRect, ga.yLabels, ga.yMax, ga.yMin);
    }
}
