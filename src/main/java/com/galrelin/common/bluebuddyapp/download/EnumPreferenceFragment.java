/*
 * Builds a two-level picker of supported dive computers: one sub-screen per brand from
 * DeviceCatalog, each holding one preference per model, keyed by the DeviceType name. Tapping a
 * model saves it as the recent device, then forwards the click to the optional extra listener. The
 * brand filter is read only while onCreate builds the tree, so setAllowedKeys must come before it;
 * the extra listener is read at click time.
 */
package com.galrelin.common.bluebuddyapp.download;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.galrelin.common.bluebuddyapp.AppPreferences;
import com.galrelin.common.bluebuddyapp.dcdownload.DeviceCatalog;

import java.util.HashMap;

@SuppressWarnings("deprecation")
public class EnumPreferenceFragment extends PreferenceFragment {

	private Preference.OnPreferenceClickListener extraClickListener;

	public void setExtraClickListener(Preference.OnPreferenceClickListener listener){
		extraClickListener = listener;
	}

	/**
	 * Brand names to show; when null, every brand is shown.
	 */
	private String[] allowedKeys;

	public void setAllowedKeys(String[] keys){
		allowedKeys = keys;
	}

	private Preference.OnPreferenceClickListener deviceClickListener =
			new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The key set in onCreate is the enum constant's toString, so valueOf maps it
					// back to its DeviceType.
					AppPreferences.saveRecentDevice(
							DeviceCatalog.DeviceType.valueOf(preference.getKey()), getActivity());

					if(extraClickListener!=null){
						extraClickListener.onPreferenceClick(preference);
					}

					return true;
				}
			};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PreferenceScreen mainScreen = getPreferenceManager().createPreferenceScreen(getActivity());
		// With insertion ordering off, children without an explicit order are listed
		// alphabetically by title, both brands here and models on each brand screen.
		mainScreen.setOrderingAsAdded(false);

		DeviceCatalog.DeviceType[] enums = DeviceCatalog.DeviceType.values();

		HashMap<String, PreferenceScreen> catMap = new HashMap<String, PreferenceScreen>();

		for(int i = 0; i<enums.length; i++){
			String category = DeviceCatalog.getBrandName(enums[i]);
			String modelName = DeviceCatalog.getModelName(enums[i]);
			PreferenceScreen catScreen;

			// Device types lacking a brand or model name are left out of the picker.
			if(category!=null && modelName !=null){
				if(catMap.containsKey(category)){
					catScreen = catMap.get(category);
				}else{
					// A brand is checked against allowedKeys only when first met. A rejected brand
					// never enters catMap, so each of its later models is checked again and
					// skipped.
					boolean okay = true;
					if(allowedKeys!=null){
						okay = false;
						for(String key: allowedKeys){
							if(category.equals(key)){
								okay = true;
								break;
							}
						}
					}
					if(!okay){
						continue;
					}
					catScreen = getPreferenceManager().createPreferenceScreen(getActivity());
					catScreen.setTitle(category);
					catScreen.setOrderingAsAdded(false);
					mainScreen.addPreference(catScreen);
					catMap.put(category, catScreen);
				}
				Preference modelPref = new Preference(getActivity());
				modelPref.setTitle(modelName);
				modelPref.setKey(enums[i].toString());
				modelPref.setOnPreferenceClickListener(deviceClickListener);
				catScreen.addPreference(modelPref);
			}
		}

		setPreferenceScreen(mainScreen);
	}

}
