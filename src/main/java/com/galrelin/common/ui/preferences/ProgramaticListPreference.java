/*
 * A ListPreference whose choice dialog can be opened from code through openDialog, not only by
 * tapping the row.
 */
package com.galrelin.common.ui.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class ProgramaticListPreference extends ListPreference {

	public ProgramaticListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgramaticListPreference(Context context) {
		super(context);
	}

	public void openDialog() {
		// Null means there is no saved dialog state to restore.
		this.showDialog(null);
	}
}
