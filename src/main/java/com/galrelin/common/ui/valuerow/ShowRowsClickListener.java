/*
 * Handles a click that opens editing: after an optional filter check, it shows the given view and
 * puts each row that isn't already editable into edit mode, copying its displayed value into the
 * editor. Rows already being edited are skipped, so their pending input is not overwritten.
 */
package com.galrelin.common.ui.valuerow;

import android.view.View;

public class ShowRowsClickListener implements View.OnClickListener {

    /**
     * A filter that returns false cancels the click, and nothing changes.
     */
    public static interface Filter {
        boolean accept(ShowRowsClickListener listener);
    }

    private View view;
    private ValueRow[] rows;
    private Filter filter;

    public ShowRowsClickListener(View view, ValueRow[] rows) {
        this.view = view;
        this.rows = rows;
        this.filter = null;
    }

    public ShowRowsClickListener(View view, ValueRow[] rows, Filter filter) {
        this.view = view;
        this.rows = rows;
        this.filter = filter;
    }

    public void onClick(View v) {
        if ((filter != null) && (!filter.accept(this)))
            return;
        view.setVisibility(View.VISIBLE);
        for (ValueRow row : rows)
            if (!row.isEditable())
                row.setEditable(true, true);
    }

}
