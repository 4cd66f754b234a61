/*
 * Builds the dive-plan settings screen from a preference resource, caps its sliders by the billing
 * client's access level, and keeps each summary matched to its value. Each change listener formats
 * its summary and is also called by hand in onCreate with the stored value, so summaries are
 * correct before any edit. Max depth appears in the unit set by the metric flag but is written in
 * metres to its own key. The start preference's click handler comes from outside through
 * setStartClickListener.
 */
package com.galrelin.common.divelog.fragments;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.galrelin.common.billing.Billing;
import com.galrelin.common.divelog.AppResources;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.DiveLogPrefs;
import com.galrelin.common.license.level.AccessLevel;
import com.galrelin.common.ui.preferences.SeekBarDecimalPreference;
import com.galrelin.common.ui.preferences.SeekBarPreference;
import com.galrelin.common.units.UnitConverter;

public class PlanSettingsFragment extends PreferenceFragment {
	
	private SeekBarPreference surfaceIntervalPref;
	private SeekBarPreference gasMixPref;
	private SeekBarDecimalPreference maxDepthPref;
	private SeekBarPreference maxTimePref;
	private ListPreference conservatismPref;
	private ListPreference planTypePref;
	private Preference startPref;
	private Preference.OnPreferenceClickListener startClickListener;
	
	private Billing.BillingLauncher edition;
	private boolean useMetric;
	
	/**
	 * Shows minutes as h:mm, for example 95 becomes "1:35". Returning true lets the preference
	 * keep the new value.
	 */
	private Preference.OnPreferenceChangeListener surfaceIntervalListener = new Preference.OnPreferenceChangeListener() {

		public boolean onPreferenceChange(Preference preference, Object newValue) {
			int newIntValue = (Integer)newValue;
			surfaceIntervalPref.setSummary(String.format("%d:%02d", (newIntValue) / 60, (newIntValue) % 60));
			return true;
		}
		
	};
	
	/**
	 * Shows the whole-number percentage, for example 32 becomes "32%".
	 */
	private Preference.OnPreferenceChangeListener gasMixListener = new Preference.OnPreferenceChangeListener() {

		public boolean onPreferenceChange(Preference preference, Object newValue) {
			int newIntValue = (Integer)newValue;
			gasMixPref.setSummary(String.format("%d%%", newIntValue));
			return true;
		}
		
	};
	
	/**
	 * The slider's key carries a leading underscore, while this listener writes the metric value
	 * under "plan_setting_max_depth". In feet mode the value is converted with toMeters first, so
	 * the stored depth is always metric.
	 */
	private Preference.OnPreferenceChangeListener maxDepthListener = new Preference.OnPreferenceChangeListener() {

		public boolean onPreferenceChange(Preference preference, Object newValue) {
			float floatValue = (Float)newValue;
			if(useMetric) {
				maxDepthPref.setSummary(String.format("%.1f m", floatValue));
			    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("plan_setting_max_depth", floatValue).commit();
			} else {
				maxDepthPref.setSummary(String.format("%.0f ft", floatValue));
			    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putFloat("plan_setting_max_depth", UnitConverter.toMeters(floatValue)).commit();
			}
			return true;
		}
		
	};
	
	private Preference.OnPreferenceChangeListener maxTimeListener = new Preference.OnPreferenceChangeListener() {

		public boolean onPreferenceChange(Preference preference, Object newValue) {
			int newIntValue = (Integer)newValue;
			maxTimePref.setSummary(String.format("%d:%02d", (newIntValue) / 60, (newIntValue) % 60));
			return true;
		}
		
	};

	
	/**
	 * Maps the codes l, m and c to summaries; any other value leaves the summary unchanged but is
	 * still accepted.
	 */
	private Preference.OnPreferenceChangeListener conservatismListener = new Preference.OnPreferenceChangeListener() {

		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String newStringValue = newValue.toString();
			if(newStringValue.equals("l")) {
				conservatismPref.setSummary(AppResources.string.array_conservatism_lib);
			} else if(newStringValue.equals("m")) {
				conservatismPref.setSummary(AppResources.string.array_conservatism_moderate);
			} else if(newStringValue.equals("c")) {
				conservatismPref.setSummary(AppResources.string.array_conservatism_conserv);
			}
			return true;
		}
		
	};
	
	/**
	 * "time" disables the depth slider and "depth" disables the time slider. Any other value
	 * counts as custom, with both enabled and the custom start title.
	 */
	private Preference.OnPreferenceChangeListener planTypeListener = new Preference.OnPreferenceChangeListener() {

		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String newStringValue = newValue.toString();
			maxTimePref.setEnabled(!newStringValue.equals("depth"));
			maxDepthPref.setEnabled(!newStringValue.equals("time"));
			if(newStringValue.equals("time")) {
				planTypePref.setSummary(AppResources.string.pref_plan_plan_type_square_time);
				maxTimePref.setTitle(AppResources.string.pref_plan_max_bot_time);
				startPref.setTitle(AppResources.string.pref_plan_start);
			} else if(newStringValue.equals("depth")) {
				planTypePref.setSummary(AppResources.string.pref_plan_plan_type_square_depth);
				maxTimePref.setTitle(AppResources.string.pref_plan_max_time);
				startPref.setTitle(AppResources.string.pref_plan_start);
			} else {
				planTypePref.setSummary(AppResources.string.pref_plan_plan_type_custom);
				maxTimePref.setTitle(AppResources.string.pref_plan_max_time);
				startPref.setTitle(AppResources.string.pref_plan_start_custom);
			}
			return true;
		}
		
	};
	
	public PlanSettingsFragment() {
	}
	
	/**
	 * May be called before or after onCreate; if startPref already exists the listener is attached
	 * at once.
	 */
	public void setStartClickListener(Preference.OnPreferenceClickListener startClickListener) {
		this.startClickListener = startClickListener;
		if(startPref != null)
			startPref.setOnPreferenceClickListener(this.startClickListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(AppResources.xml.settings_plan_dive);
		
		surfaceIntervalPref = (SeekBarPreference)findPreference("plan_setting_surface_interval");
		gasMixPref = (SeekBarPreference)findPreference("plan_setting_gas_mix");
		maxDepthPref = (SeekBarDecimalPreference)findPreference("_plan_setting_max_depth");
		maxTimePref = (SeekBarPreference)findPreference("plan_setting_max_time");
		conservatismPref = (ListPreference)findPreference("plan_setting_conservatism");
		planTypePref = (ListPreference)findPreference("plan_setting_plan_type");
		startPref = findPreference("act_plan_dive");
		
		edition = DiveLogGlobals.billingClient;
		// Decides the unit for depth display and storage conversion. Read from both the activity
		// and its launching intent.
		useMetric = DiveLogPrefs.isFlagEnabled(getActivity(), getActivity().getIntent(), "com.galrelin.common.divelog.activities.PrefMetric");

		// Limits by level: Full disables gas mix with 75 min and 40 m/130 ft. Nitrox allows 21–40%
		// with 90 min and 50 m/165 ft. Tech allows 1–100% with 300 min and 130 m/400 ft. Any other
		// level disables gas mix and conservatism with 60 min and 20 m/65 ft.
		if(edition.getConfig() == AccessLevel.Full) {
			gasMixPref.setEnabled(false);
			maxTimePref.setMaxValue(75);
			if(useMetric)
				maxDepthPref.setMaxValue(40f);
			else
				maxDepthPref.setMaxValue(130f);
		} else if(edition.getConfig() == AccessLevel.Nitrox) {
			gasMixPref.setMaxValue(40);
			gasMixPref.setMinValue(21);
			maxTimePref.setMaxValue(90);
			if(useMetric)
				maxDepthPref.setMaxValue(50f);
			else
				maxDepthPref.setMaxValue(165f);
		} else if(edition.getConfig() == AccessLevel.Tech) {
			gasMixPref.setMaxValue(100);
			gasMixPref.setMinValue(1);
			maxTimePref.setMaxValue(300);
			if(useMetric)
				maxDepthPref.setMaxValue(130f);
			else
				maxDepthPref.setMaxValue(400f);
		} else {
			gasMixPref.setEnabled(false);
			conservatismPref.setEnabled(false);
			maxTimePref.setMaxValue(60);
			if(useMetric)
				maxDepthPref.setMaxValue(20f);
			else
				maxDepthPref.setMaxValue(65f);
		}
		
		surfaceIntervalPref.setOnPreferenceChangeListener(surfaceIntervalListener);
		// Calling the listener directly only sets the initial summary; the value is not passed
		// through the preference.
		surfaceIntervalListener.onPreferenceChange(surfaceIntervalPref, DiveLogPrefs.getPlanSurfaceInterval(getActivity()));
 		gasMixPref.setOnPreferenceChangeListener(gasMixListener);
 		gasMixListener.onPreferenceChange(gasMixPref, DiveLogPrefs.getPlanGasMix(getActivity()));
		maxDepthPref.setOnPreferenceChangeListener(maxDepthListener);
 		// Metric uses 5 m minimum, 10 m default, one decimal. Feet uses 15 ft minimum, 30 ft
 		// default, whole numbers, with the stored metres converted to feet first. Either way the
 		// manual call writes the depth back in metres.
 		if(useMetric) {
			maxDepthPref.setDefaultValue(10.0f);
			maxDepthPref.setMinValue(5.0f);
			maxDepthPref.setPrecision(1);
			maxDepthListener.onPreferenceChange(maxDepthPref, DiveLogPrefs.getPlanMaxDepth(getActivity()));
 		} else {
			maxDepthPref.setMinValue(15.0f);
			maxDepthPref.setDefaultValue(30.0f);
			maxDepthPref.setPrecision(0);
			maxDepthListener.onPreferenceChange(maxDepthPref, UnitConverter.toFeet(DiveLogPrefs.getPlanMaxDepth(getActivity())));
 		}
		maxTimePref.setOnPreferenceChangeListener(maxTimeListener);
 		maxTimeListener.onPreferenceChange(maxTimePref, DiveLogPrefs.getPlanMaxTime(getActivity()));
		conservatismPref.setOnPreferenceChangeListener(conservatismListener);
 		conservatismListener.onPreferenceChange(conservatismPref, DiveLogPrefs.getPlanConservatismSetting(getActivity()));
		planTypePref.setOnPreferenceChangeListener(planTypeListener);
 		planTypeListener.onPreferenceChange(planTypePref, DiveLogPrefs.getPlanType(getActivity()));
 		// Null here if setStartClickListener has not been called yet; a later call attaches it.
 		startPref.setOnPreferenceClickListener(startClickListener);
	}

}
