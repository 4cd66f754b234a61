/*
 * Shows a value as a label when read-only and as a spinner-styled button when editable, keeping
 * both texts in step. init builds the two children, sends button clicks to the base class's
 * dialogOpener, and for date and time value types puts a GMT formatter in the base class's format
 * field. setEditable switches which child is visible and can copy the text across, and
 * setValueText writes both children and the stored value.
 */
package com.galrelin.common.ui.valuerow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galrelin.common.ui.UiResources;
import com.galrelin.common.util.DateTime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class PickerValueRow extends ValueRow {

    private TextView labelView;
    private Button pickerButton;

    public PickerValueRow(Context context) {
        super(context);
    }

    public PickerValueRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PickerValueRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        if (attrs == null) {
            pickerButton = new Button(context);
            labelView = new TextView(context);
        } else {
            labelView = new TextView(context, attrs);
            pickerButton = new Button(context, attrs);
        }
        super.init(context, attrs);
        // Clears any id the children took from the row's attributes.
        labelView.setId(-1);
        pickerButton.setId(-1);
        labelView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL
                        | Gravity.RIGHT));
        pickerButton.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        addView(labelView);
        addView(pickerButton);
        labelView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        pickerButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        // Without XML attributes the row starts in read-only mode.
        if ((attrs == null) || (context == null)) {
            labelView.setVisibility(View.VISIBLE);
            pickerButton.setVisibility(View.GONE);
        }
        pickerButton.setSingleLine();
        pickerButton.setOnClickListener(dialogOpener);
        pickerButton
                .setBackgroundResource(UiResources.LayoutRes.btn_spinner_holo_light);
        header.setFocusable(true);
        // Date uses a medium date; DateTime uses a medium date with a short time; TimeSpan and
        // TimeOfDay both use a short time. Other types leave format unchanged. The GMT zone keeps
        // the formatted value from shifting by the device's local offset.
        switch (valueType) {
        case Date:
            format = (SimpleDateFormat) DateFormat
                    .getDateInstance(DateFormat.MEDIUM);
            ((SimpleDateFormat) format).setTimeZone(DateTime.GMT);
            break;
        case DateTime:
            format = (SimpleDateFormat) DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM, DateFormat.SHORT);
            ((SimpleDateFormat) format).setTimeZone(DateTime.GMT);
            break;
        case TimeSpan:
            format = (SimpleDateFormat) DateFormat
                    .getTimeInstance(DateFormat.SHORT);
            ((SimpleDateFormat) format).setTimeZone(DateTime.GMT);
            break;
        case TimeOfDay:
            format = (SimpleDateFormat) DateFormat
                    .getTimeInstance(DateFormat.SHORT);
            ((SimpleDateFormat) format).setTimeZone(DateTime.GMT);
            break;
        default:
            break;
        }
    }

    @Override
    public void setEditable(boolean newEditable, boolean transferValues) {
        super.setEditable(newEditable, transferValues);
        if ((labelView != null) && (pickerButton != null)) {
            if (editable) {
                labelView.setVisibility(View.GONE);
                pickerButton.setVisibility(View.VISIBLE);
                // With transferValues the text moves from the child being hidden to the one being
                // shown; with false the shown child keeps its own text.
                if (transferValues)
                    pickerButton.setText(labelView.getText());
            } else {
                labelView.setVisibility(View.VISIBLE);
                pickerButton.setVisibility(View.GONE);
                if (transferValues)
                    labelView.setText(pickerButton.getText());
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Example: a row 900 wide with a header 200 wide gives the button min(700, 600) = 600 and
        // the label 700.
        if (changed) {
            int newWidth = Math.min(getWidth() - header.getWidth(),
                    2 * getWidth() / 3);
            pickerButton.setWidth(newWidth);
            pickerButton.getLayoutParams().width = newWidth;
            labelView.setWidth(getWidth() - header.getWidth());
            labelView.getLayoutParams().width = getWidth() - header.getWidth();
        }
    }

    public void setHint(int id) {
        labelView.setHint(id);
        pickerButton.setHint(id);
    }

    public void setHint(String text) {
        labelView.setHint(text);
        pickerButton.setHint(text);
    }

    /**
     * Sets both children as well as the stored value, so the text is current whichever child is
     * visible.
     */
    @Override
    public void setValueText(String newValue) {
        labelView.setText(newValue);
        pickerButton.setText(newValue);
        super.setValueText(newValue);
    }

}
