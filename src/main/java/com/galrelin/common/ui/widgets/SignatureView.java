package com.galrelin.common.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galrelin.common.ui.Signature;
import com.galrelin.common.ui.Signature.Glyph;
import com.galrelin.common.ui.Signature.Stroke;

/**
 * Draws a Signature whose points are in units of the view's smaller side. Touches go to the
 * listener, which is expected to build the signature.
 */
public class SignatureView extends View {


    public interface OnSignatureListener {
        /**
         * Called when the signature view is touched
         *
         * @param v     view which generated signature touch event
         * @param touch touch event that happen and its information
         * @return true if event was consumed
         */
        boolean onSignatureTouch(View v, TouchEvent touch);
    }

    private Signature signature;
    /**
     * One point to paint on the next partial redraw, set by invalidatePoint.
     */
    private Stroke pendingPoint = null;
    private Paint paint;
    private boolean pointOnly = false;
    
    private OnSignatureListener signatureListener;
    /**
     * 0 until the first layout, so every point draws at the origin before then.
     */
    private float sizeBaseline;
    private float strokeBaseline;

    public class TouchEvent {
        private Stroke point;
        private MotionEvent event;

        public TouchEvent(MotionEvent event, SignatureView view) {
            this.event = event;
            this.point = new Stroke(event, view);
        }

        public Stroke getPoint() {
            return point;
        }

        public int getAction() {
            return event.getAction();
        }

        public long getEventTime() {
            return event.getEventTime();
        }

    }

    /**
     * Create a signature view
     *
     * @param context
     */
    public SignatureView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Create a signature view
     *
     * @param context
     * @param attrs
     */
    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Create a signature view
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public SignatureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Scale stroke by stroke baseline
     *
     * @param original Original width or radius of stroke
     * @return Scaled stroke value
     */
    private float scaleStroke(float original) {
        // Example: pressure 0.5 with baseline 4 gives a 2px radius.
        return strokeBaseline * original;
    }

    /**
     * Scale point by size baseline
     *
     * @param original Original signature point location
     * @return Scaled signature point location
     */
    private PointF scalePoint(PointF original) {
        // Example: (0.5, 0.25) in a 400x600 view gives (200, 100).
        PointF scaled = new PointF(original.x * sizeBaseline,
                original.y * sizeBaseline);

        return scaled;
    }
    
    /**
     * Initialize view
     *
     * @param context
     */
    private void init(Context context) {
        strokeBaseline = 1f;

        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1f);
    }

    /**
     * Draw a single signature
     *
     * @param sig
     * @param canvas
     */
    private void drawSignature(Glyph sig, Canvas canvas) {
        // Consecutive points are joined by a quad that is 2r wide at each end. A circle at every
        // point rounds the joins.
        Stroke prevPoint = null;
        for (Stroke sp : sig) {
            PointF p = scalePoint(sp.position);
            float r = scaleStroke(sp.pressure);

            if (prevPoint == null) {
                canvas.drawCircle(p.x, p.y, r, paint);
                prevPoint = sp;
                continue;
            }

            // Figure out quad connection between current and previous points.
            PointF prevP = scalePoint(prevPoint.position);
            float prevR = scaleStroke(prevPoint.pressure);

            float dx = prevP.x - p.x;
            float dy = prevP.y - p.y;

            float D = (float) Math.sqrt(dx * dx + dy * dy);
            // Unit vector from the current point to the previous one. Its perpendicular (idy,
            // -idx) offsets the quad corners by r on either side.
            float idx = dx / D;
            float idy = dy / D;

            // Draw a quad that these two points represent.
            Path pa = new Path();
            pa.moveTo(prevP.x + prevR * idy, prevP.y - prevR * idx);
            pa.lineTo(p.x + r * idy, p.y - r * idx);
            pa.lineTo(p.x - r * idy, p.y + r * idx);
            pa.lineTo(prevP.x - idy * prevR, prevR * idx + prevP.y);
            pa.close();
            canvas.drawPath(pa, paint);

            // Draw a circle to span between quads
            canvas.drawCircle(p.x, p.y, r, paint);

            prevPoint = sp;
        }
    }

    /**
     * Mark a signature point as needing display
     */
    public void invalidatePoint(Stroke point) {
        PointF p = scalePoint(point.position);
        Rect r = new Rect((int) p.x, (int) p.y, (int) p.x, (int) p.y);
        // The zero-size rect grows by strokeBaseline on each side, e.g. 3 gives a 6x6 dirty box.
        r.inset(-(int) strokeBaseline, -(int) strokeBaseline);

        pendingPoint = point;
        pointOnly = true;

        this.invalidate(r);
    }

    /**
     * Get current signature
     *
     * @return signature object, if any
     */
    public Signature getSignature() {
        return signature;
    }

    /**
     * Current size baseline value
     *
     * @return current size baseline value
     */
    public float getSignatureSizeBaseline() {
        return sizeBaseline;
    }

    /**
     * Current stroke baseline value
     *
     * @return current stroke baseline value
     */
    public float getSignatureStrokeBaseline() {
        return strokeBaseline;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // One-shot flag, so the next full invalidate draws the whole signature again.
        if (pointOnly) {
            pointOnly = false;

            PointF p = scalePoint(pendingPoint.position);
            float r = scaleStroke(pendingPoint.pressure);

            canvas.drawCircle(p.x, p.y, r, paint);

        }
        if (signature != null) {
            for (int i = 0; i < signature.size(); i++) {
                drawSignature(signature.getGlyph(i), canvas);
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Scaling by the smaller side keeps the signature's aspect ratio in any view shape.
        sizeBaseline = Math.min(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (signatureListener != null) {
            // The gesture keeps arriving only if the listener consumes it. Without a listener,
            // false is returned and later events of the gesture are not delivered.
            return signatureListener.onSignatureTouch(this, new TouchEvent(event, this));
        }

        return false;
    }

    /**
     * Attach a listener to receive signature events through
     *
     * @param listener Listener to attach
     */
    public void setOnSignatureListener(OnSignatureListener listener) {
        signatureListener = listener;
    }

    /**
     * Set signature to display in view
     *
     * @param sig Signature to attach
     */
    public void setSignature(Signature sig) {
        signature = sig;
        // Drops any pending single-point draw so the whole new signature is painted.
        pointOnly = false;
        pendingPoint = null;

        invalidate();
    }

    /**
     * Change signature stroke baseline
     *
     * @param stroke Baseline for stroke line width / point radius
     */
    public void setSignatureStrokeBaseline(float stroke) {
        // Redraws only when the value actually changes.
        if (strokeBaseline != stroke) {
            strokeBaseline = stroke;
            invalidate();
        }
    }
}
