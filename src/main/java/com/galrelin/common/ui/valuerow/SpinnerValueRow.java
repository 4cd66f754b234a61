/*
 * Shows a choice from a fixed list: a label when read-only and a Spinner when editable. setItems
 * fills the spinner through an ArrayAdapter. setValueInt and setValueText keep the label, the
 * spinner selection and the stored value in step. Leaving edit mode with transferValues commits
 * the spinner's selection through setValueInt.
 */
package com.galrelin.common.ui.valuerow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galrelin.common.ui.UiResources;

public class SpinnerValueRow extends ValueRow {

    private Spinner spinner;
    private TextView labelView;
    private String[] items;

    public SpinnerValueRow(Context context) {
        super(context);
    }

    public SpinnerValueRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinnerValueRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        if (attrs == null) {
            spinner = new Spinner(context);
            labelView = new TextView(context);
        } else {
            labelView = new TextView(context, attrs);
            spinner = new Spinner(context, attrs);
        }
        super.init(context, attrs);
        // Clears any id the children took from the row's attributes.
        labelView.setId(-1);
        spinner.setId(-1);
        labelView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL
                        | Gravity.RIGHT));
        spinner.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL
                        | Gravity.RIGHT));
        addView(labelView);
        addView(spinner);
        labelView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        // Without XML attributes the row starts in read-only mode.
        if ((attrs == null) || (context == null)) {
            labelView.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
        }
    }

    @Override
    public void setEditable(boolean newEditable, boolean transferValues) {
        super.setEditable(newEditable, transferValues);
        if ((labelView != null) && (spinner != null)) {
            if (editable) {
                labelView.setVisibility(View.GONE);
                spinner.setVisibility(View.VISIBLE);
            } else {
                labelView.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.GONE);
                // With nothing selected, only the label changes, to "N/A", and the stored value is
                // untouched. Otherwise the selected position goes through setValueInt, which
                // updates the label, the stored text and the selection.
                if (transferValues) {
                    if (spinner.getSelectedItem() == null)
                        labelView.setText("N/A");
                    else
                        setValueInt(spinner.getSelectedItemPosition());
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // Only the spinner's layout params are resized, e.g. a row 900 wide with a header 200
            // wide gives min(700, 600) = 600; the label gets 700.
            int newWidth = Math.min(getWidth() - header.getWidth(),
                    2 * getWidth() / 3);
            spinner.getLayoutParams().width = newWidth;
            labelView.setWidth(getWidth() - header.getWidth());
            labelView.getLayoutParams().width = getWidth() - header.getWidth();
        }
    }

    /**
     * Only the label takes a hint.
     */
    public void setHint(int id) {
        labelView.setHint(id);
    }

    public void setHint(String text) {
        labelView.setHint(text);
    }

    /**
     * The closed spinner uses the row's own item layout and the dropdown uses the platform's
     * standard layout. The current value is not applied again here.
     */
    public void setItems(String[] itemNames) {
        items = itemNames;
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(spinner
                .getContext(), UiResources.Layout.valuerow_picker_spinner, items);
        arrayAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
    }

    /**
     * The index is stored even when it is out of range or no items are set, but the label, text
     * and selection change only for a valid index. For example, with items {A, B}, 1 shows "B",
     * while 5 only stores 5.
     */
    public void setValueInt(int newValue) {
        value.intValue = newValue;
        if ((items != null) && (value.intValue >= 0) && (value.intValue < items.length)) {
            labelView.setText(items[value.intValue]);
            super.setValueText(items[value.intValue]);
            spinner.setSelection(value.intValue);
        }
    }

    /**
     * Expects setItems to have been called. The match is exact and case-sensitive, and the first
     * match wins. Unmatched text is shown and stored as it is, and the spinner selection stays
     * unchanged.
     */
    public void setValueText(String newValue) {
        int selectedIndex = -1;
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(newValue)) {
                selectedIndex = i;
                break;
            }
        }
        if (selectedIndex >= 0)
            setValueInt(selectedIndex);
        else {
            // The spinner does not contain the selected value - so just display
            // it
            labelView.setText(newValue);
            super.setValueText(newValue);
        }
    }

}
