/*
 * Handles a confirming click: hides the given view, takes each row out of edit mode while copying
 * the edited values into the display, then tells the optional listener which position it was built
 * for. Because the listener runs last, the rows already show their committed values when it is
 * called.
 */
package com.galrelin.common.ui.valuerow;

import android.view.View;

public class HideRowsAndNotifyListener implements View.OnClickListener {

    private View view;
    private ValueRow[] rows;
    private ValueSelectedListener listener;
    private int position;

    public HideRowsAndNotifyListener(View view, ValueRow[] rows,
            ValueSelectedListener listener, int position) {
        this.view = view;
        this.rows = rows;
        this.listener = listener;
        this.position = position;
    }

    public void onClick(View v) {
        view.setVisibility(View.GONE);
        for (ValueRow row : rows)
            row.setEditable(false, true);
        if (listener != null)
            listener.onValueSelected(position);
    }

}
