/*
 * Handles a cancelling click: hides the given view and takes each row out of edit mode without
 * copying edited values, so the rows keep showing what they showed before editing.
 */
package com.galrelin.common.ui.valuerow;

import android.view.View;

public class HideRowsClickListener implements View.OnClickListener {

    private View view;
    private ValueRow[] rows;

    public HideRowsClickListener(View view, ValueRow[] rows) {
        this.view = view;
        this.rows = rows;
    }

    public void onClick(View v) {
        view.setVisibility(View.GONE);
        for (ValueRow row : rows)
            row.setEditable(false, false);
    }

}
