/*
 * Shows a fixed loading row in a preference list: onCreateView inflates a dedicated layout in
 * place of the standard preference view, and the preference holds no value.
 */
package com.galrelin.common.ui.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galrelin.common.ui.UiResources;

/**
 * Preference element that is shown when content is loading
 *
 */
public class LoadingPreference extends Preference {

	private Context context;
	
	public LoadingPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
	}
    
	@Override
	protected View onCreateView(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the layout root's own XML layout parameters are not
		// applied.
		View view = inflater.inflate(UiResources.LayoutRes.preference_loading, null);
		return view;
	}
}
