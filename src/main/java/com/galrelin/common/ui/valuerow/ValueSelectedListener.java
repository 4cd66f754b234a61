/*
 * Callback for a chosen entry; HideRowsAndNotifyListener passes the position it was built with as
 * menuEntryId.
 */
package com.galrelin.common.ui.valuerow;

public interface ValueSelectedListener {
    void onValueSelected(int menuEntryId);
}
