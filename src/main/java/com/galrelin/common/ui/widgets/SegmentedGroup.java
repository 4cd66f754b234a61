/*
 * Styles the RadioButton children of a RadioGroup as one joined segmented control. setupSegments
 * gives each child coloured text and a background that fades between an unchecked and a checked
 * rounded shape, with corner radii chosen by the child's position and the group's orientation. The
 * fade drawables are kept in a map keyed by child id. An internal checked-change listener animates
 * the newly and previously checked segments, then forwards the event to the listener the caller
 * registered. After inflation the segments are styled automatically; a group built in code needs
 * setupSegments called once its children are added.
 */
package com.galrelin.common.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galrelin.common.ui.UiResources;

import java.util.HashMap;

public class SegmentedGroup extends RadioGroup {

    /**
     * Boxed because it receives both resource and attribute dimensions; it has to be set before
     * SegmentCorners is built from it.
     */
    private Float          cornerRadius;
    /**
     * Id of the segment currently shown as checked, kept by the internal listener; 0 means none
     * has been recorded.
     */
    private int            checkedId;
    private int            tintColor;
    private int            checkedTextColor;
    private int            uncheckedTintColor;
    private int            borderWidth;
    /**
     * Caller's listener, kept apart because the RadioGroup's own listener slot holds the internal
     * animating listener.
     */
    private OnCheckedChangeListener userCheckedListener;
    /**
     * Created by setupSegments and null until then; entries are keyed by view id, so children
     * sharing an id overwrite each other's entry.
     */
    private HashMap<Integer, TransitionDrawable> transitions;
    
    private SegmentCorners segmentCorners;

    /**
     * Code-built groups never receive onFinishInflate, so setupSegments must be called explicitly
     * after children are added.
     */
    public SegmentedGroup(Context context) {
        super(context);
        // initialize default values
        this.checkedTextColor = Color.WHITE;
        this.tintColor = ContextCompat.getColor(getContext(), UiResources.ColorRes.segment_button_selected_color);
        this.uncheckedTintColor = ContextCompat.getColor(getContext(), UiResources.ColorRes.segment_button_unselected_color);
        this.borderWidth = (int) getResources().getDimension(UiResources.DimenRes.segment_button_stroke_border);
        this.cornerRadius = getResources().getDimension(UiResources.DimenRes.segment_button_conner_radius);
        this.segmentCorners = new SegmentCorners(cornerRadius);
        
    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        // loads styles from attrs
        readAttributes(attrs);
        // Built after readAttributes so it uses the corner radius from XML or its resource
        // default.
        this.segmentCorners = new SegmentCorners(cornerRadius);
    }

    /**
     * Reads the attributes from the view and populates tint, text colors, border and corner radius.
     *
     * @param attrs set of attributes
     */
    private void readAttributes(AttributeSet attrs) {
        // Each attribute falls back to the matching resource value when absent; the typed array is
        // recycled even if a lookup throws.
        final TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs, UiResources.Styleable.SegmentedGroup, 0, 0);

        try {
            this.borderWidth =(int) ta.getDimension(UiResources.Styleable.SegmentedGroup_sc_border_width, getResources().getDimension(UiResources.DimenRes.segment_button_stroke_border));
            this.cornerRadius = ta.getDimension(UiResources.Styleable.SegmentedGroup_sc_corner_radius, getResources().getDimension(UiResources.DimenRes.segment_button_conner_radius));
            this.tintColor = ta.getColor(UiResources.Styleable.SegmentedGroup_sc_tint_color, ContextCompat.getColor(getContext(), UiResources.ColorRes.segment_button_selected_color));
            this.checkedTextColor = ta.getColor(UiResources.Styleable.SegmentedGroup_sc_checked_text_color, ContextCompat.getColor(getContext(), android.R.color.white));
            this.uncheckedTintColor = ta.getColor(UiResources.Styleable.SegmentedGroup_sc_unchecked_tint_color, ContextCompat.getColor(getContext(), UiResources.ColorRes.segment_button_unselected_color));

        } finally {
            ta.recycle();
        }
    }

    /**
     * This set up each segment with the background according to its index <br/>
     * While unchecked and pressed, the background shows the unchecked shape overlaid with a
     * translucent tint; otherwise it fades between the unchecked and the checked shape.
     * <p/>
     * It also set the text color.
     *
     * @param child view to make segmented (A RadioButton)
     */
    private void styleSegment(View child) {
    	
    	int checkedResId = this.segmentCorners.getCheckedResId();
    	int uncheckedResId =  this.segmentCorners.getUncheckedResId();
    	
        // Unchecked text takes the tint colour and checked text takes checkedTextColor, which
        // contrasts with the tint-filled checked shape.
        ColorStateList buttonTextColorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                },
                new int[]{
                        tintColor,
                        checkedTextColor
                }
        );

        // Children must be Buttons (and RadioButtons further down), and both shape resources must
        // load as GradientDrawables, or the casts throw.
        Button radioButton = (Button) child;
        // sets the text colors
        radioButton.setTextColor(buttonTextColorStateList);

        // load the checked and unchecked shapes
        Drawable checked = ContextCompat.getDrawable(getContext(), checkedResId).mutate();
        // mutate gives each segment its own drawable state, so recolouring and reshaping one
        // segment leaves other users of the same resource untouched.
        Drawable unchecked = ContextCompat.getDrawable(getContext(), uncheckedResId).mutate();
        // re-shape the checked state
        ((GradientDrawable) checked).setColor(tintColor);
        ((GradientDrawable) checked).setStroke(borderWidth, tintColor);
        // re-shape the unchecked state
        ((GradientDrawable) unchecked).setStroke(borderWidth,tintColor);
        ((GradientDrawable) unchecked).setColor(uncheckedTintColor);
        
        ((GradientDrawable) checked).setCornerRadii(segmentCorners.getRadii(child));
        ((GradientDrawable) unchecked).setCornerRadii(segmentCorners.getRadii(child));

        // A third copy of the unchecked shape becomes the press overlay; alpha 50 of 255 (about
        // 20%) tints it lightly over the unchecked background.
        GradientDrawable shape = (GradientDrawable) ContextCompat.getDrawable(getContext(), uncheckedResId).mutate();
        shape.setStroke(borderWidth, tintColor);
        shape.setColor(uncheckedTintColor);
        shape.setCornerRadii(segmentCorners.getRadii(child));
        // substitute color for alpha trick for shape
        shape.setColor(Color.argb(50, Color.red(tintColor), Color.green(tintColor), Color.blue(tintColor)));

        Drawable[] pressedLayers = new Drawable[]{unchecked, shape};

        //setup drawables
        LayerDrawable pressed = new LayerDrawable(pressedLayers);
        Drawable[] layers = new Drawable[]{unchecked, checked};
        // A new TransitionDrawable shows its first layer (unchecked); reverseTransition(0) jumps
        // it straight to the checked layer.
        TransitionDrawable transition = new TransitionDrawable(layers);
        // show an already checked segment in its checked state
        if (((RadioButton) child).isChecked()) {
            transition.reverseTransition(0);
            checkedId = child.getId();
        }

        // A StateListDrawable uses the first matching entry, so unchecked-and-pressed must be
        // added before the wildcard that covers every other state.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_pressed}, pressed);
        states.addState(StateSet.WILD_CARD, transition);
        // keep the transition under the view's id
        transitions.put(child.getId(), transition);

        // setBackground exists from API 16; older releases need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            child.setBackground(states);
        } else {
            child.setBackgroundDrawable(states);
        }
        // Registered again for every segment, each time replacing the previous one with the same
        // behaviour. Example: segment 1 checked, tap segment 2: transition 2 fades to checked over
        // 200 ms, transition 1 fades back to unchecked, and checkedId becomes 2.
        super.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                TransitionDrawable checkedTransition = transitions.get(checkedId);
                if (checkedTransition != null) {
                    checkedTransition.reverseTransition(200);
                }
                // Skips the fade-back when no earlier checked segment is recorded.
                if (SegmentedGroup.this.checkedId != 0) {
                    TransitionDrawable reversable = transitions.get(SegmentedGroup.this.checkedId);
                    if (reversable != null) {
                        reversable.reverseTransition(200);
                    }
                }
                SegmentedGroup.this.checkedId = checkedId;
                if (userCheckedListener != null) {
                    userCheckedListener.onCheckedChanged(group, checkedId);
                }
            }
        });
    }

    public void setupSegments() {
        int count = super.getChildCount();
        // A fresh map on every call, so restyling drops transitions from the previous pass.
        transitions = new HashMap<Integer, TransitionDrawable>();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // style everything !
            styleSegment(child);
            // remove double border by changing the margins !
            if (i != count - 1) {
                LayoutParams params = (RadioGroup.LayoutParams) child.getLayoutParams();
                LayoutParams newParams = new LayoutParams(params.width, params.height, params.weight);
                if (getOrientation() == HORIZONTAL) {
                    newParams.setMargins(0, 0, -borderWidth, 0);
                } else {
                    newParams.setMargins(0, 0, 0, -borderWidth);
                }
                child.setLayoutParams(newParams);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Styling needs the inflated children, which exist only once inflation has finished.
        setupSegments();
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (transitions != null) {
            // Drops the removed child's transition so the checked listener cannot animate a
            // detached view.
            transitions.remove(child.getId());
        }
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        // Stores the caller's listener instead of passing it to super, which would displace the
        // internal animating listener.
        this.userCheckedListener = listener;
    }


    public void setTintColor(int tintColor) {
        this.tintColor = tintColor;
        // Restyles every segment with the new colour, rebuilding their drawables to match their
        // current checked state.
        setupSegments();
    }
    
    /**
     * Corner arrays follow GradientDrawable.setCornerRadii order (top-left, top-right,
     * bottom-right, bottom-left, each as an x,y pair); corners on joined edges use tinyRadius,
     * 0.1dp, which looks square.
     */
    private class SegmentCorners{

        private final float[] middleRadii;
        private final float[] fullRadii;
        private final float[] firstHorizontalRadii;
        private final float[] lastHorizontalRadii;
        private final float[] firstVerticalRadii;
        private final float[] lastVerticalRadii;
        private final float tinyRadius;
        private float radius;

        private final int checkedResId = UiResources.LayoutRes.segment_radio_checked;
        private final int uncheckedResId = UiResources.LayoutRes.segment_radio_unchecked;

        /**
         * Cache key for update; -1 guarantees the first lookup computes radii.
         */
        private int lastCount = -1;
        private int lastIndex = -1;
        private float[] radii;

        public SegmentCorners(float radius) {
            this.tinyRadius = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    0.1f,
                    SegmentedGroup.this.getResources().getDisplayMetrics());

            this.radius = radius;

            firstHorizontalRadii = new float[]{
                    this.radius, this.radius,         //  Top, left corners
                    tinyRadius,tinyRadius, 				//  Top, right corners
                    tinyRadius,tinyRadius,           	//bottom, right corners
                    this.radius, this.radius          //bottom, left corners
            };

            lastHorizontalRadii = new float[]{
                    tinyRadius, tinyRadius,           //  Top, left corners
                    this.radius,this.radius,            //  Top, right corners
                    this.radius,this.radius,           //bottom, right corners
                    tinyRadius, tinyRadius           //bottom, left corners
            };
            middleRadii = new float[]{
                    tinyRadius, tinyRadius,
                    tinyRadius,tinyRadius,
                    tinyRadius,tinyRadius,
                    tinyRadius, tinyRadius
            };
            
            fullRadii = new float[]{
                    this.radius,this.radius,
                    this.radius,this.radius,
                    this.radius,this.radius,
                    this.radius, this.radius};
            
            firstVerticalRadii = new float[]{
                    this.radius,this.radius,
                    this.radius,this.radius,
                    tinyRadius,tinyRadius,
                    tinyRadius, tinyRadius};
            
            lastVerticalRadii = new float[]{
                    tinyRadius, tinyRadius,
                    tinyRadius, tinyRadius,
                    this.radius,this.radius,
                    this.radius,this.radius};

        }

        /**
         * Recomputes only when the count or index changes, so the three getRadii calls per segment
         * reuse the result. Example with three horizontal children: index 0 gets rounded left
         * corners, 1 gets all square, 2 gets rounded right corners; a lone child gets all corners
         * rounded.
         */
        private void update(int count, int index) {
            if (lastCount == count
                    && lastIndex == index) {
                return;
            }
            lastCount = count;
            lastIndex = index;
            if(lastCount == 1){
                radii = fullRadii;
                return;
            }

            if (lastIndex == 0) {
                radii = getOrientation() == HORIZONTAL ? firstHorizontalRadii : firstVerticalRadii;
            } else if (lastIndex == lastCount - 1) {
                radii = (getOrientation() == HORIZONTAL) ? lastHorizontalRadii: lastVerticalRadii;
            } else {
                radii = middleRadii;
            }
        }

        private int indexOf(View view) {
            return SegmentedGroup.this.indexOfChild(view);
        }

        private int countChildren() {
            return SegmentedGroup.this.getChildCount();
        }

        public int getCheckedResId() {
            return checkedResId;
        }

        /**
         * Returns the shared cached array, so its contents reflect the most recent child asked
         * about.
         */
        public float[] getRadii(View view) {
            update(countChildren(),indexOf(view));
            return radii;
        }

        public int getUncheckedResId() {
            return uncheckedResId;
        }
    }
    
}
