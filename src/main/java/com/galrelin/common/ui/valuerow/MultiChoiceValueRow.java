/*
 * Shows a set of chosen items from a fixed list: a label when read-only and a spinner-styled
 * button when editable. The button opens a multi-choice dialog that writes straight into the
 * checked array and relabels at once. setEditable snapshots that array on entering edit mode, then
 * on leaving either stores the choice as 1-based numbers joined by ';' or restores the snapshot.
 * setValueText parses that text into 0-based indices for setValueInt, which sets the flags and
 * labels. Nothing is set until setItems has supplied the list.
 */
package com.galrelin.common.ui.valuerow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galrelin.common.ui.UiResources;

public class MultiChoiceValueRow extends ValueRow {

    /**
     * checked holds one flag per item; backupChecked is the copy taken on entering edit mode so a
     * cancel can restore it.
     */
    private boolean[] checked, backupChecked;
    private String[] items;
    private TextView labelView;
    private Button pickerButton;

    /**
     * The dialog works on the live checked array and has no OK button, so each tap changes the
     * flags at once; committing or reverting happens later in setEditable.
     */
    private View.OnClickListener openDialogListener = new View.OnClickListener() {
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMultiChoiceItems(items, checked,
                    new DialogInterface.OnMultiChoiceClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton, boolean isChecked) {
                            checked[whichButton] = isChecked;
                            // Counts the checked items first, then collects their names in item
                            // order, e.g. items {A, B, C} with A and C checked give labels {A, C}.
                            int itemCount = 0;
                            for (int i = 0; i < checked.length; i++)
                                if (checked[i])
                                    itemCount++;
                            String[] labels = new String[itemCount];
                            for (int i = 0, j = 0; i < checked.length; i++) {
                                if (checked[i]) {
                                    labels[j] = items[i];
                                    j++;
                                }
                            }
                            setLabelText(labels);
                        }
                    });
            builder.setTitle(header.getText());
            builder.show();
        }
    };

    /**
     * The click handler is attached after the superclass constructor and expects pickerButton to
     * exist by then.
     */
    public MultiChoiceValueRow(Context context) {
        super(context);
        pickerButton.setOnClickListener(openDialogListener);
    }

    public MultiChoiceValueRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        pickerButton.setOnClickListener(openDialogListener);
    }

    public MultiChoiceValueRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        pickerButton.setOnClickListener(openDialogListener);
    }

    /**
     * Joins names with ", ". An empty list or a null first name shows "None" and later null names
     * show "N/A", e.g. {null, "B"} gives "None, B". For an empty list the button text is cleared,
     * so its hint shows instead.
     */
    private void setLabelText(String[] selectedItems) {
        StringBuilder sb = new StringBuilder();
        if ((selectedItems != null) && (selectedItems.length > 0)
                && (selectedItems[0] != null))
            sb.append(selectedItems[0]);
        else
            sb.append("None");
        for (int i = 1; i < selectedItems.length; i++) {
            sb.append(", ");
            if (selectedItems[i] != null)
                sb.append(selectedItems[i]);
            else
                sb.append("N/A");
        }
        labelView.setText(sb.toString());
        if ((selectedItems != null) && (selectedItems.length > 0))
            pickerButton.setText(sb.toString());
        else
            pickerButton.setText(""); //$NON-NLS-1$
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
        // Clears any id the children took from the row's attributes, so they don't carry the row's
        // id.
        labelView.setId(-1);
        pickerButton.setId(-1);
        labelView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        pickerButton.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL
                        | Gravity.RIGHT));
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
        pickerButton.setBackgroundResource(UiResources.LayoutRes.btn_spinner_holo_light);
    }

    @Override
    public void setEditable(boolean newEditable, boolean transferValues) {
        super.setEditable(newEditable, transferValues);
        if ((labelView != null) && (pickerButton != null)) {
            if (editable) {
                labelView.setVisibility(View.GONE);
                pickerButton.setVisibility(View.VISIBLE);
                // Save a backup of the checked state in case the user cancels
                // the operation
                if (items != null) {
                    backupChecked = new boolean[checked.length];
                    for (int i = 0; i < backupChecked.length; i++)
                        backupChecked[i] = checked[i];
                }
            } else {
                labelView.setVisibility(View.VISIBLE);
                pickerButton.setVisibility(View.GONE);
                if (items != null) {
                    // On confirm, checked items become 1-based numbers joined by ';', e.g. first
                    // and third checked give "1;3"; setValueText then parses this back and
                    // refreshes the flags and labels.
                    if (transferValues) {
                        // The user confirmed the changes to the checked state
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < checked.length; i++)
                            if (checked[i]) {
                                if (sb.length() > 0)
                                    sb.append(";");
                                sb.append(i + 1);
                            }
                        setValueText(sb.toString());
                    } else {
                        // The user cancelled the changes to the checked state
                        for (int i = 0; i < backupChecked.length; i++)
                            checked[i] = backupChecked[i];
                        setValueText(value.text);
                    }
                }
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
            int newWidth = Math
                    .min(getWidth() - header.getWidth(), 2 * getWidth() / 3);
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
     * Replaces the list and clears every check; the stored value text is not parsed again.
     */
    public void setItems(String[] itemNames) {
        items = itemNames;
        checked = new boolean[items.length];
    }

    /**
     * A single 0-based index is wrapped in an array.
     */
    public void setValueInt(int newValue) {
        setValueInt(new int[] { newValue });
    }

    /**
     * Takes 0-based indices, clears all flags, then checks each index in range and stores them
     * 1-based. An out-of-range entry leaves a null label, e.g. items {A, B, C} and {0, 5} check A,
     * store "1" and show "A, N/A". Does nothing before setItems. It calls super.setValueText so
     * that the text is not parsed back into this method.
     */
    public void setValueInt(int[] newValues) {
        if (items != null) {
            for (int i = 0; i < checked.length; i++)
                checked[i] = false;
            String[] labels;
            StringBuilder sb = new StringBuilder();
            if (newValues == null)
                labels = new String[0];
            else {
                labels = new String[newValues.length];
                for (int i = 0; i < newValues.length; i++) {
                    if ((newValues[i] >= 0) && (newValues[i] < items.length)) {
                        checked[newValues[i]] = true;
                        labels[i] = items[newValues[i]];
                        if (sb.length() > 0)
                            sb.append(";");
                        sb.append(newValues[i] + 1);
                    }
                }
            }
            setLabelText(labels);
            super.setValueText(sb.toString());
        }
    }

    /**
     * Splits on ';' and turns 1-based numbers into 0-based indices, e.g. "1;3" gives {0, 2}. Parts
     * that can't be parsed become -1 and are then skipped as out of range. An empty string selects
     * nothing.
     */
    public void setValueText(String newValue) {
        if (items != null) {
            String[] ids;
            if (newValue.length() > 0)
                ids = newValue.split(";");
            else
                ids = new String[0];
            int[] indices = new int[ids.length];
            for (int i = 0; i < ids.length; i++) {
                try {
                    indices[i] = Integer.parseInt(ids[i]) - 1;
                } catch (NumberFormatException ex) {
                    indices[i] = -1;
                }
            }
            setValueInt(indices);
        }
    }

}
