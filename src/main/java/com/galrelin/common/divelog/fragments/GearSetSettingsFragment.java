/*
 * Edits the settings of one gear set slot. The XML declares bare keys; bindKeysRecursively
 * rewrites each with DiveLogPrefs.slotKey and the slot index so values are stored per slot, and
 * attaches preferenceChangeListener. The listener converts the weight and end-pressure sliders
 * from display units into stored metric values and schedules updateSummaries, which reads the slot
 * back through loadGearSet. setGearSetIndex may be called before or after creation; onCreate and
 * onResume call it again whenever the index is not 0.
 */
package com.galrelin.common.divelog.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.galrelin.common.units.FloatMath;
import com.galrelin.common.units.UnitConverter;
import com.galrelin.common.divelog.AppResources;
import com.galrelin.common.divelog.DiveLogPrefs;
import com.galrelin.common.divelog.DiveLogPrefs.GearSet;
import com.galrelin.common.divelog.log.DiveLogUserData.ExposureType;
import com.galrelin.common.simulation.tank.TankSpec;
import com.galrelin.common.ui.preferences.ProgramaticListPreference;
import com.galrelin.common.ui.preferences.SeekBarPreference;
import com.galrelin.common.util.StreamUtil;

import java.text.MessageFormat;

/**
 * A preference screen for editing the settings of a single gear set
 */
public class GearSetSettingsFragment extends PreferenceFragment {

	/**
	 * Slot number used in every key; 0 counts as not yet set.
	 */
	private int gearSetIndex;
	private CheckBoxPreference defaultGearSelectPref;
	private EditTextPreference gearSetNamePref;
	private EditTextPreference bcdModelPref;
	private EditTextPreference bcdTypePref;
	private EditTextPreference suitBrandPref;
	private ProgramaticListPreference tankTypePref;
	private ListPreference suitTypePref;
	private ListPreference suitFormPref;
	private SeekBarPreference weightsPref;
	private SeekBarPreference tankMixPref;
	private SeekBarPreference tankEndPressurePref;
	private SeekBarPreference suitThicknessPref;
	private Preference tankDefaultsPref;
	private Preference suitDefaultsPref;
	private Preference bcdDefaultsPref;
	
	
	/**
	 * Bound to the looper of the thread that creates the fragment, where posted refreshes then
	 * run.
	 */
	private Handler handler = new Handler();
	private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String key = preference.getKey();
			
			if (key.equals(DiveLogPrefs.slotKey("_default_weights_in_units", gearSetIndex))) {
				// store the unit specific weight here
				SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor edit = shared.edit();
				
				// Slider values are in display units, but the weight is stored as an int in tenths
				// of a kilogram, so 7 kg becomes 70. Imperial pounds are converted first and
				// truncated: if toKilograms gives 9.07 for 20, 90 is stored.
				if (DiveLogPrefs.isFlagEnabled(getActivity(), getActivity().getIntent(), "com.galrelin.common.divelog.activities.PrefMetric")) {
					edit.putInt(DiveLogPrefs.slotKey("default_weights", gearSetIndex), (((Integer)newValue).intValue() * 10));
				} else {
					edit.putInt(DiveLogPrefs.slotKey("default_weights", gearSetIndex), (int)(UnitConverter.toKilograms((((Integer)newValue).intValue())) * 10.0f));
				}	
				edit.commit();
				
				scheduleRefresh();
			} else if (key.equals(DiveLogPrefs.slotKey("_default_tank_endpressure_in_units", gearSetIndex))) {
				// store the unit specific tank pressure here
				SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor edit = shared.edit();
				
				// End pressure is stored as a float in bar: metric values as they are, imperial
				// ones through toBar.
				if (DiveLogPrefs.isFlagEnabled(getActivity(), getActivity().getIntent(), "com.galrelin.common.divelog.activities.PrefMetric")) {
					edit.putFloat(DiveLogPrefs.slotKey("default_tank_endpressure", gearSetIndex), ((Integer)newValue).intValue());
				} else {
					edit.putFloat(DiveLogPrefs.slotKey("default_tank_endpressure", gearSetIndex), UnitConverter.toBar(((Integer)newValue).intValue()));
				}
				edit.commit();
				
				scheduleRefresh();
			} else {
				scheduleRefresh();
			}
			
			// Returning true lets the preference also keep the new value under its own key.
			return true;
		}
	};

	/**
	 * Posts a runnable to do a preference refresh in a future loop
	 */
	private void scheduleRefresh() {
		// The change listener runs before the preference stores its new value, so reading the gear
		// set right away would see the old one; posting defers the read until after the store.
		handler.post(new Runnable() {
			@Override
			public void run() {
				updateSummaries();
			}
		});
	}
	
	/**
	 * Descends only into preferences whose class is exactly PreferenceScreen; every other
	 * preference, other groups included, gets its key rewritten with slotKey and the listener
	 * attached.
	 */
	private void bindKeysRecursively(PreferenceScreen screen) {
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference pref = screen.getPreference(i);
			
			if (pref.getClass() == PreferenceScreen.class) {
				bindKeysRecursively((PreferenceScreen)pref);
			} else {
				String key = DiveLogPrefs.slotKey(pref.getKey(), gearSetIndex);
				pref.setKey(key);
				pref.setOnPreferenceChangeListener(preferenceChangeListener);
			}
		}
	}
	
	private void updateSummaries() {
		// Reads the whole slot back and writes each summary; text summaries are replaced only when
		// non-empty, so an earlier summary otherwise stays.
		GearSet gearSet = DiveLogPrefs.loadGearSet(getActivity(), gearSetIndex);
		
		defaultGearSelectPref.setChecked(gearSet.isDefault);
		
		if (!StreamUtil.isEmpty(gearSet.name)) {
			gearSetNamePref.setSummary(gearSet.name);
		}
		
		if (!StreamUtil.isEmpty(gearSet.bcdModel)) {
			bcdModelPref.setSummary(gearSet.bcdModel);
		}
		
		if (!StreamUtil.isEmpty(gearSet.bcdType)) {
			bcdTypePref.setSummary(gearSet.bcdType);
		}
		
		if (!StreamUtil.isEmpty(gearSet.suitBrand)) {
			suitBrandPref.setSummary(gearSet.suitBrand);
		}
		
		suitFormPref.setSummary(gearSet.suitForm.toString());
		
		suitTypePref.setSummary(gearSet.suitType.toString());
		
		if (gearSet.tank != null && !StreamUtil.isEmpty(gearSet.tank.name)) {
			tankTypePref.setSummary(gearSet.tank.name);
		}
		
		// The mix shows as a whole percent, so an airMix of 0.32 gives 32.
		tankMixPref.setSummary(MessageFormat.format(
				getString(AppResources.string.format_tank_mix), 
				(int)(gearSet.airMix * 100.0f),
				0));
		
		suitThicknessPref.setSummary(MessageFormat.format(
				getString(AppResources.string.format_thickness), 
				gearSet.suitThickness));
		
		// Metric mode shows weight and pressure as stored; imperial mode converts them with
		// toPounds and toPsi, and the trailing 0 or 1 is passed on to the pressure format.
		if (DiveLogPrefs.isFlagEnabled(getActivity(), getActivity().getIntent(), "com.galrelin.common.divelog.activities.PrefMetric")) {
			weightsPref.setSummary(MessageFormat.format(
					getString(AppResources.string.format_weight_kg), 
					gearSet.weights));
			
			tankEndPressurePref.setSummary(MessageFormat.format(
					getString(AppResources.string.format_tank_pressure), 
					gearSet.endPressure, 0));
		} else {
			weightsPref.setSummary(MessageFormat.format(
					getString(AppResources.string.format_weight_lbs), 
					UnitConverter.toPounds(gearSet.weights)));
			
			tankEndPressurePref.setSummary(MessageFormat.format(
					getString(AppResources.string.format_tank_pressure), 
					UnitConverter.toPsi(gearSet.endPressure), 1));
		}	
		

		// if you're set to air, then don't show the tank mix
		if (FloatMath.isNear(gearSet.airMix, 0.21f, 0.0001f)) {
			tankMixPref.setSummary(MessageFormat.format(
					getString(AppResources.string.format_tank_mix), 
					(int)(gearSet.airMix * 100.0f),
					0,
					0));
			
			// update the tank defaults summary
			if (gearSet.tank != null && !StreamUtil.isEmpty(gearSet.tank.name)) {
				tankDefaultsPref.setSummary(gearSet.tank.name);
			}
		} else {
			tankMixPref.setSummary(MessageFormat.format(
					getString(AppResources.string.format_tank_mix), 
					(int)(gearSet.airMix * 100.0f),
					0,
					1));
			
			if (gearSet.tank != null) {
				tankDefaultsPref.setSummary(gearSet.tank.name + " " + tankMixPref.getSummary());
			}
		}
		
		// update the bcd defaults summary
		if (!StreamUtil.isEmpty(gearSet.bcdType)) {
			bcdDefaultsPref.setSummary(gearSet.bcdType);
		} else if (!StreamUtil.isEmpty(gearSet.bcdModel)) {
			bcdDefaultsPref.setSummary(gearSet.bcdModel);
		}
		
		// update the suit defaults summary
		if (gearSet.suitType == ExposureType.None) {
			suitDefaultsPref.setSummary(ExposureType.None.toString());
		} else if (gearSet.suitType == ExposureType.Wetsuit) {
			suitDefaultsPref.setSummary(suitThicknessPref.getSummary() + " " + ExposureType.Wetsuit.toString());
		} else if (gearSet.suitType == ExposureType.Drysuit) {
			suitDefaultsPref.setSummary(ExposureType.Drysuit.toString());
		}
	}
	
	/**
	 * Before the fragment is added only the index is stored; onCreate then binds keys and fills
	 * summaries.
	 */
	public void setGearSetIndex(int gearSetIndex) {
		this.gearSetIndex = gearSetIndex;

		if (isAdded()) {
			bindKeysRecursively(getPreferenceScreen());
			updateSummaries();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(AppResources.xml.settings_gear_set);
		
		// grab fields from prefs
		defaultGearSelectPref = (CheckBoxPreference)findPreference("default_gear_select");
		gearSetNamePref = (EditTextPreference)findPreference("gear_set_name");
		bcdModelPref = (EditTextPreference)findPreference("default_bcd_model");
		bcdTypePref = (EditTextPreference)findPreference("default_bcd_type");
		suitBrandPref = (EditTextPreference)findPreference("default_suit_brand");
		tankTypePref = (ProgramaticListPreference)findPreference("default_tank_type");
		suitTypePref = (ListPreference)findPreference("default_suit_type");
		suitFormPref = (ListPreference)findPreference("default_suit_form");
		weightsPref = (SeekBarPreference)findPreference("_default_weights_in_units");
		tankMixPref = (SeekBarPreference)findPreference("default_tank_airmix");
		tankEndPressurePref = (SeekBarPreference)findPreference("_default_tank_endpressure_in_units");
		suitThicknessPref = (SeekBarPreference)findPreference("default_suit_thickness");
		tankDefaultsPref = findPreference("tank_defaults");
		bcdDefaultsPref = findPreference("bcd_defaults");
		suitDefaultsPref = findPreference("suit_defaults");

		// fill out tank types
		TankSpec[] tanks = TankSpec.getAllTanks();
		String[] names = new String[tanks.length];
		String[] types = new String[tanks.length];
		for (int i = 0; i < tanks.length; i++) {
			names[i] = tanks[i].name;
			types[i] = tanks[i].type.toString();
		}
		
		tankTypePref.setEntries(names);
		tankTypePref.setEntryValues(types);
		
		// set maximums based upon units
		if (DiveLogPrefs.isFlagEnabled(getActivity(), getActivity().getIntent(), "com.galrelin.common.divelog.activities.PrefMetric")) {
			weightsPref.setMaxValue(50);
			tankEndPressurePref.setMaxValue(200);
			tankEndPressurePref.setDefaultValue(40);
		} else {
			weightsPref.setMaxValue(100);
			tankEndPressurePref.setMaxValue(3000);
			tankEndPressurePref.setDefaultValue(500);
		}
		
		// fill out keys and summaries
		if (gearSetIndex != 0 && defaultGearSelectPref != null) {
			setGearSetIndex(gearSetIndex);
		}
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		boolean consumed = false;
		String key = preference.getKey();
		// A preference without a key is left unhandled and the click reports not consumed.
		if (key == null) {
			return consumed;
		} else if (key.equals(DiveLogPrefs.slotKey("default_gear_select", gearSetIndex))) {
			// handles the special event where the user hits default gear on
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
			// Choosing the default stores this slot number under one shared key, the one
			// GearSetPreferenceFragment reads, then refreshes at once so the checkbox follows
			// isDefault from loadGearSet.
			editor.putInt("default_gear_set", gearSetIndex);
			editor.commit();
			
			updateSummaries();
			consumed = true;
		} else {
			consumed = super.onPreferenceTreeClick(preferenceScreen, preference); 
		}

		return consumed;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// fill out keys and summaries
		if (gearSetIndex != 0 && defaultGearSelectPref != null) {
			setGearSetIndex(gearSetIndex);
		}		
	}
}
