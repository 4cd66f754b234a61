/*
 * Keeps a seek-bar preference's summary in step with its value: the constructor fills the summary
 * once, and the same method serves as the change callback afterwards. With a positive format
 * resource id the current value is put into that string's format; with zero or below it is printed
 * as a plain decimal number.
 */
package com.galrelin.common.ui.preferences.listeners;

import android.preference.Preference;

import com.galrelin.common.ui.preferences.SeekBarPreference;

public class SeekBarSummaryListener implements Preference.OnPreferenceChangeListener {

    private int formatResId;

    public SeekBarSummaryListener(Preference pref, int formatResId) {
        super();
        this.formatResId = formatResId;
        // Only SeekBarPreference instances get an initial summary; any other preference is left
        // untouched.
        if (pref instanceof SeekBarPreference) {
            SeekBarPreference seekBarPref = (SeekBarPreference) pref;
            onPreferenceChange(seekBarPref, seekBarPref.getCurrentValue());
        }
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        if (pref instanceof SeekBarPreference) {
            SeekBarPreference seekBarPref = (SeekBarPreference) pref;
            if (formatResId <= 0)
                seekBarPref.setSummary(String.format("%d", seekBarPref.getCurrentValue())); //$NON-NLS-1$
            else
                seekBarPref.setSummary(String.format(pref.getContext()
                        .getString(formatResId), seekBarPref.getCurrentValue()));
        }
        // Returning true tells the preference framework to accept and store the new value.
        return true;
    }

}
