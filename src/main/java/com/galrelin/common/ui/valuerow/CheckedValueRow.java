/*
 * Shows a yes/no value as a pair of check boxes: a disabled one for read-only display and an
 * enabled one for editing, with only one visible at a time. setEditable switches between them and
 * can copy the checked state across. Every way of setting the value goes through setValueInt,
 * which turns any input into 1 or 0 before storing it in the base class. Text values are ignored.
 */
package com.galrelin.common.ui.valuerow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

public class CheckedValueRow extends ValueRow {

    private CheckBox secondaryCheckBox;
    private CheckBox primaryCheckBox;

    public CheckedValueRow(Context context) {
        super(context);
        // The checked state is stored as a whole number, 1 for checked and 0 for unchecked,
        // matching what setValueInt passes to the base class.
        valueType = ValueType.WholeNumber;
    }

    public CheckedValueRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        valueType = ValueType.WholeNumber;
    }

    public CheckedValueRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        valueType = ValueType.WholeNumber;
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        if (attrs == null) {
            secondaryCheckBox = new CheckBox(context);
            primaryCheckBox = new CheckBox(context);
        } else {
            primaryCheckBox = new CheckBox(context, attrs);
            secondaryCheckBox = new CheckBox(context, attrs);
        }
        // When built from attributes, each box could pick up the row's own id from them; setting
        // -1 (no id) keeps the children from carrying it.
        primaryCheckBox.setId(-1);
        secondaryCheckBox.setId(-1);
        FrameLayout.LayoutParams secondaryLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        FrameLayout.LayoutParams primaryLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        primaryCheckBox.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        secondaryCheckBox.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        primaryCheckBox.setLayoutParams(secondaryLayoutParams);
        secondaryCheckBox.setLayoutParams(primaryLayoutParams);
        // The display box is disabled so it can't be toggled; the user changes the value only
        // through the secondary box.
        primaryCheckBox.setEnabled(false);
        primaryCheckBox.setText(""); //$NON-NLS-1$
        secondaryCheckBox.setText(""); //$NON-NLS-1$
        primaryCheckBox.setHint(""); //$NON-NLS-1$
        secondaryCheckBox.setHint(""); //$NON-NLS-1$
        addView(primaryCheckBox);
        addView(secondaryCheckBox);
        // Without XML attributes the row starts in display mode, showing only the disabled box.
        if ((attrs == null) || (context == null)) {
            primaryCheckBox.setVisibility(View.VISIBLE);
            secondaryCheckBox.setVisibility(View.GONE);
        }
        super.init(context, attrs);
        // Only the editable box reports changes, through the base class's checkedListener.
        secondaryCheckBox.setOnCheckedChangeListener(checkedListener);
    }

    @Override
    public void setEditable(boolean newEditable, boolean transferValues) {
        super.setEditable(newEditable, transferValues);
        // Nothing happens to the boxes until init has created both of them.
        if ((primaryCheckBox != null) && (secondaryCheckBox != null)) {
            if (editable) {
                primaryCheckBox.setVisibility(View.GONE);
                secondaryCheckBox.setVisibility(View.VISIBLE);
                // With transferValues the state moves from the box being hidden to the one being
                // shown; with false the shown box keeps its own state, so leaving edit mode this
                // way leaves the display showing the earlier value.
                if (transferValues)
                    secondaryCheckBox.setChecked(primaryCheckBox.isChecked());
            } else {
                primaryCheckBox.setVisibility(View.VISIBLE);
                secondaryCheckBox.setVisibility(View.GONE);
                if (transferValues)
                    primaryCheckBox.setChecked(secondaryCheckBox.isChecked());
            }
        }
    }

    @Override
    public void setHint(int id) {
        primaryCheckBox.setHint(id);
        secondaryCheckBox.setHint(id);
    }

    @Override
    public void setHint(String text) {
        primaryCheckBox.setHint(text);
        secondaryCheckBox.setHint(text);
    }

    /**
     * Left empty on purpose: text cannot set the state, only setValueInt or setValueUserData can.
     */
    @Override
    public void setValueText(String newValue) {
    }

    @Override
    public void setValueUserData(Object data) {
        // Boolean data becomes 1 or 0; any other data is handled by the base class.
        if (data instanceof Boolean)
            setValueInt(((Boolean) data).booleanValue() ? 1 : 0);
        else
            super.setValueUserData(data);
    }

    @Override
    public void setValueInt(int newValue) {
        // Any nonzero value counts as checked and is stored as 1, e.g. 5 and -1 both store 1,
        // while 0 stores 0.
        boolean checked = (newValue != 0);
        primaryCheckBox.setChecked(checked);
        secondaryCheckBox.setChecked(checked);
        super.setValueInt(checked ? 1 : 0);
    }

}
