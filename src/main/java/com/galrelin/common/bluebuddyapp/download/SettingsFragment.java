/*
 * Sets up the app settings tree from the settings XML. Summaries for units, conservatism and the
 * AAUS defaults follow their values; click handlers open login, delete, info, stats, export and
 * gear screens; and the device row shows which buddy link is connected. Scientific mode decides
 * whether the AAUS category and the simple-sites preference appear: onCreate removes them when it
 * is off, and scientificListener adds or removes them when the switch changes. The compatibility
 * row is kept only when BleDefaults requires it; it then opens the hidden list preference's
 * dialog, after a notice if one exists.
 */
package com.galrelin.common.bluebuddyapp.download;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import com.galrelin.common.bluebuddy.ble.BleDefaults;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BuddyCommsService;
import com.galrelin.common.bluebuddy.communication.dcbuddy.DcBuddyCommunicationManager;
import com.galrelin.common.bluebuddyapp.AppPreferences;
import com.galrelin.common.bluebuddyapp.AppResources;
import com.galrelin.common.bluebuddyapp.log.LocalDiveLogStore;
import com.galrelin.common.divelog.activities.DefaultGearSettingsActivity;
import com.galrelin.common.divelog.activities.LogbookExportActivity;
import com.galrelin.common.divelog.activities.LogbookStatsActivity;
import com.galrelin.common.divelog.widgets.DiveLogDeleteDialog;
import com.galrelin.common.networking.login.LoginActivity;
import com.galrelin.common.ui.activities.InfoActivity;
import com.galrelin.common.ui.preferences.ProgramaticListPreference;
import com.galrelin.common.ui.preferences2.PreferenceTreeFragment;

import java.util.Set;

public class SettingsFragment extends PreferenceTreeFragment {

	/**
	 * The summary follows the chosen value, which is not yet stored; onCreate calls this with null
	 * to set the first summary from the stored units setting.
	 */
	private Preference.OnPreferenceChangeListener unitsListener =
			new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					// value is the new list entry: only "i" means imperial, so any other value,
					// e.g. "m", shows the metric summary.
					if(value == null ? AppPreferences.isMetricUnits(getActivity()) : !value.equals("i")){
						preference.setSummary(AppResources.StringResources.pref_user_units_metric);
					}else{
						preference.setSummary(AppResources.StringResources.pref_user_units_imperial);
					}
					return true;
				}
			};

	private Preference.OnPreferenceChangeListener conservatismListener =
			new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					// Codes map to entries of divelog_profile_conservatism: "m" to 0, "c" to 1,
					// "l" to 2. Any other code leaves the summary as it was.
					if (value.equals("m")) {
						preference.setSummary(getResources().getStringArray(AppResources.ArrayResources
								.divelog_profile_conservatism)[0]);
					}else if(value.equals("c")){
						preference.setSummary(getResources().getStringArray(AppResources.ArrayResources
								.divelog_profile_conservatism)[1]);
					}else if(value.equals("l")){
						preference.setSummary(getResources().getStringArray(AppResources.ArrayResources
								.divelog_profile_conservatism)[2]);
					}
					return true;

				}
			};

	private Preference.OnPreferenceClickListener loginListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			getActivity().startActivity(intent);
			return true;
		}
	};

	private Preference.OnPreferenceClickListener deleteLogsListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			new DiveLogDeleteDialog(getActivity(),
                    LocalDiveLogStore.getInstance()).show();
			return true;
		}
	};

	private Preference.OnPreferenceClickListener infoListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(getActivity(), InfoActivity.class);
			getActivity().startActivity(intent);
			return true;
		}
	};

	/**
	 * These references are held after removal from the screen, so scientificListener can add them
	 * back when scientific mode is switched on.
	 */
	private PreferenceCategory logsCategory;
	private Preference simpleSitesPref;

	private Preference aausCategory;
	private Preference.OnPreferenceChangeListener scientificListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// newValue is the switch's Boolean, so equals(true) compares it with the autoboxed
			// true.
			if(newValue.equals(true)){
				getPreferenceScreen().addPreference(aausCategory);
				logsCategory.addPreference(simpleSitesPref);
			}else{
				getPreferenceScreen().removePreference(aausCategory);
				logsCategory.removePreference(simpleSitesPref);
			}
			return true;
		}
	};

	/**
	 * Set only when BleDefaults requires compatibility mode. It is removed from the screen but
	 * kept as the source of the notice's title and summary and of the list dialog.
	 */
	private Preference compatModePref;

	private Preference.OnPreferenceClickListener compatModeListener =
			new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {

					// A non-empty summary is first shown as a notice whose OK button opens the
					// list; with no summary, the list opens at once.
					if(compatModePref.getSummary()!=null && compatModePref.getSummary().length()>0){
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(compatModePref.getTitle());
						builder.setMessage(compatModePref.getSummary());
						builder.setPositiveButton(android.R.string.ok,
								compatDialogListener);
						builder.show();
					}else{
						compatDialogListener.onClick(null, 0);
					}

					// Returns false, so the click is reported as not handled by this listener.
					return false;
				}
			};

	/**
	 * Both the notice's OK button and the no-summary path end here, which casts compatModePref to
	 * ProgramaticListPreference to open its dialog.
	 */
	private DialogInterface.OnClickListener compatDialogListener =
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((ProgramaticListPreference) compatModePref).openDialog();
				}
			};

	private Preference devicePref;

	/**
	 * Checks BuddyCommsService before DcBuddyCommunicationManager, so a BlueBuddy link takes
	 * precedence; with neither connected, the row is disabled. Called from onCreate and again from
	 * onResume.
	 */
	private void updateDeviceStatus() {
		if(isAdded() && devicePref!=null){
			if(BuddyCommsService.getInstance()!=null &&
                    BuddyCommsService.getInstance().isConnected()){
				devicePref.setEnabled(true);
				devicePref.setTitle(AppResources.StringResources.pref_device_bluebuddy);
			}else if(DcBuddyCommunicationManager.getInstance()!=null &&
                    DcBuddyCommunicationManager.getInstance().isConnected()){
				devicePref.setEnabled(true);
				devicePref.setTitle(AppResources.StringResources.pref_device_dcbuddy);
			}else{
				devicePref.setEnabled(false);
				devicePref.setTitle(AppResources.StringResources.pref_device_disconnected);
			}
		}
	}

	@Override
	protected void onScreenShown(PreferenceScreen screen) {
		if(screen!=null && screen.getKey()!=null){
		}
	}

	@Override
	protected void onScreenHidden(PreferenceScreen screen) {
		if(screen!=null && screen.getKey()!=null){
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(AppResources.XmlResources.settings);


		//Setup calculation section
		Preference unitsPref = findPreference("user_units");
		// Sets the initial summary; with null, unitsListener reads the stored setting.
		unitsListener.onPreferenceChange(unitsPref, null);
		unitsPref.setOnPreferenceChangeListener(unitsListener);

		Preference conservatismPref = findPreference("user_conservatism");

		// Seeds the summary from the stored code, with "m" when none is saved.
		conservatismListener.onPreferenceChange(conservatismPref,
				PreferenceManager.getDefaultSharedPreferences(getActivity()).
						getString("user_conservatism", "m"));
		conservatismPref.setOnPreferenceChangeListener(conservatismListener);


		//Setup logs section
		Preference loginPref = findPreference("logs_login");
		if (loginPref != null) {
			loginPref.setOnPreferenceClickListener(loginListener);
		}
		Preference deletePref = findPreference("logs_delete");
		if (deletePref != null) {
			deletePref.setOnPreferenceClickListener(deleteLogsListener);
		}

		// Setup info section
		Preference infoPref = findPreference("info_about");
		if(infoPref!=null) {
			infoPref.setOnPreferenceClickListener(infoListener);
		}

		SwitchPreference scientificPref = (SwitchPreference)findPreference(
				"com.galrelin.dsocloud.scientific_mode");
		if(scientificPref!=null) {
			scientificPref.setOnPreferenceChangeListener(scientificListener);
		}

		Preference supportPref = findPreference("info_support");
		Intent supportIntent = new Intent(Intent.ACTION_VIEW);
		supportIntent.setData(Uri.parse("http://www.support.example/forum/viewforum.php?f=154"));
		supportPref.setIntent(supportIntent);
		//end setup info section

		Preference statsPref = findPreference("logs_stats");
		// The PrefMetric extra carries the preference key "user_units", the same key unitsPref is
		// bound to, rather than a units value.
		Intent statsIntent = new Intent(getActivity(), LogbookStatsActivity.class);
		statsIntent.putExtra("com.galrelin.common.divelog.activities.PrefMetric", "user_units");
		statsPref.setIntent(statsIntent);

		Preference exportPref = findPreference("logs_export");
		Intent exportIntent = new Intent(getActivity(), LogbookExportActivity.class);
		exportIntent.putExtra("com.galrelin.common.divelog.activities.PrefMetric", "user_units");
		exportPref.setIntent(exportIntent);

		PreferenceCategory category = (PreferenceCategory)findPreference(
                "group_device");
		// Reset on each onCreate and left null unless compatibility mode is required; this also
		// decides below whether the device_compat_mode row stays.
		compatModePref = null;
		if(BleDefaults.isCompatModeRequired()){
			compatModePref = findPreference(
                    "com.galrelin.common.bluebuddy.ble.samsung.CompatabilityMode");
		}
		// The samsung compatibility preference always leaves the screen; when it is required, it
		// lives on only through compatModePref.
		category.removePreference(findPreference("com.galrelin.common.bluebuddy.ble.samsung.CompatabilityMode"));
		Preference listPref = findPreference("device_compat_mode");
		if(compatModePref==null){
			category.removePreference(listPref);
		}else{
			listPref.setOnPreferenceClickListener(compatModeListener);
		}



		devicePref = findPreference("device_connected");
		updateDeviceStatus();

		// Captured before any removal, so the scientific switch can later add this category back.
		aausCategory = findPreference("grp_aaus_cat");

		logsCategory = (PreferenceCategory)findPreference(
                "group_logs");
		simpleSitesPref = findPreference("pref_simple_sites");

		PreferenceManager manager = getPreferenceManager();

		// Five passes: case 0 falls to default (planning method), then 1 purpose, 2 gas, 3 mode
		// and 4 environment, which is the multi-select case.
		for(int i = 0; i<5; i++){
			final Preference pref;
			final int purposeArray;
			final int purposeValues;

			// Each pass binds one AAUS default preference to its value and summary arrays
			switch(i){
				case 1:
					pref = findPreference("com.galrelin.dsocloud.aaus_default_purpose");
					purposeArray = AppResources.ArrayResources.divelog_scient_aaus_purpose;
					purposeValues = AppResources.ArrayResources.pref_aaus_purpose_values;
					break;
				case 2:
					pref = findPreference("com.galrelin.dsocloud.aaus_default_gas");
					purposeArray = AppResources.ArrayResources.divelog_scient_aaus_gas;
					purposeValues = AppResources.ArrayResources.pref_aaus_gas_values;
					break;
				case 3:
					pref = findPreference("com.galrelin.dsocloud.aaus_default_mode");
					purposeArray = AppResources.ArrayResources.divelog_scient_aaus_mode;
					purposeValues = AppResources.ArrayResources.pref_aaus_mode_values;
					break;
				case 4:
					pref = findPreference("com.galrelin.dsocloud.aaus_default_environment");
					purposeArray = AppResources.ArrayResources.divelog_scient_aaus_environment;
					purposeValues = AppResources.ArrayResources.pref_aaus_environment_values;
					break;
				default:
					pref = findPreference("com.galrelin.dsocloud.aaus_default_planning");
					purposeArray = AppResources.ArrayResources.divelog_scient_aaus_method;
					purposeValues = AppResources.ArrayResources.pref_aaus_method_values;
					break;
			}

			if(i!=4){
				// Single-choice values are read as strings, defaulting to "0". The listener runs
				// once with that value to set the first summary.
				String value = manager.getSharedPreferences().getString(pref.getKey(), "0");
				Preference.OnPreferenceChangeListener tmpListener =
						new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String[] purposeOpts = getResources().getStringArray(purposeValues);
						int i = 0;
						String val = newValue.toString();
						// Searches the value array from its end; the matching index selects the
						// summary at the same index, e.g. a value at position 2 of purposeValues
						// shows entry 2 of purposeArray.
						for(i=purposeOpts.length-1; i>=0; i--){
							if(purposeOpts[i].equals(val)){
								break;
							}
						}
						String[] purposeSummaries = getResources().getStringArray(purposeArray);
						preference.setSummary(purposeSummaries[i]);
						return true;
					}
				};
				tmpListener.onPreferenceChange(pref, value);
				pref.setOnPreferenceChangeListener(tmpListener);
			}else{
				// Environment stores a string set; when it is null or empty, the summary shows the
				// "none" string.
				Set<String> values = manager.getSharedPreferences().getStringSet(pref.getKey(), null);
				Preference.OnPreferenceChangeListener tmpListener =
						new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String summary = "";
						@SuppressWarnings("unchecked")
						Set<String> pref = (Set<String>) newValue;
						if(pref==null || pref.size()==0){
							summary = getString(AppResources.StringResources.pref_aaus_default_environ_none);
						}else{
							String[] purposeOpts = getResources().getStringArray(purposeValues);
							String[] purposeSummaries = getResources().getStringArray(purposeArray);
							for(String val: pref){
								int i = 0;
								for(i=purposeOpts.length-1; i>=0; i--){
									if(purposeOpts[i].equals(val)){
										break;
									}
								}
								// Matched summaries are joined with a comma and space in the set's
								// iteration order, e.g. two chosen values give their two summaries
								// separated by ", ".
								summary += (summary.length()>0?", ":"") + purposeSummaries[i];
							}
						}
						preference.setSummary(summary);
						return true;
					}
				};
				tmpListener.onPreferenceChange(pref, values);
				pref.setOnPreferenceChangeListener(tmpListener);
			}
		}

		// Runs after all references are captured, so scientificListener can re-add the removed
		// category and preference.
		if(!AppPreferences.isScientificMode(getActivity())){
			getPreferenceScreen().removePreference(aausCategory);
			if(simpleSitesPref != null){
				logsCategory.removePreference(simpleSitesPref);
			}
		}
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// Starts the gear screen with the metric extra; the click is still passed to the
		// superclass afterwards.
		if(preference.getKey().equals("user_default_gear")){
			Intent intent = new Intent(getActivity(), DefaultGearSettingsActivity.class);
			AppPreferences.putMetricExtra(intent);
			getActivity().startActivity(intent);
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the device row, since the connection may have changed while the screen was in
		// the background.
		updateDeviceStatus();
	}
}
