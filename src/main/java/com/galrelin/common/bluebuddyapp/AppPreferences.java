/*
 * Reads and writes app settings held in the default SharedPreferences, and turns stored strings
 * and numbers into the values callers use, with defaults when a key is absent. The recent-device
 * list is stored as one semicolon-separated string. saveRecentDevice reads that list through
 * getRecentDevices, reorders it and writes it back together with the last-used device, so the two
 * methods must agree on the format.
 */
package com.galrelin.common.bluebuddyapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galrelin.common.bluebuddyapp.dcdownload.DeviceCatalog;
import com.galrelin.common.util.PreferenceHelper;
import com.galrelin.common.util.StreamUtil;

import java.util.Set;

public class AppPreferences extends PreferenceHelper {

	/**
	 * Stores the preference key "user_units" as the extra's value, which is the same key that
	 * isMetricUnits reads.
	 */
	public static void putMetricExtra(Intent intent) {
		intent.putExtra("com.galrelin.common.divelog.activities.PrefMetric", "user_units");
	}

	
	/**
	 * The list is kept most recent first, with no duplicates and at most ten entries. Example: if
	 * "A;B;C" is stored, saving B gives "B;A;C". Saving A leaves the list untouched because A is
	 * already first.
	 */
	public static void saveRecentDevice(DeviceCatalog.DeviceType dcType, Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();

		// Save last
		editor.putString("com.galrelin.dcbuddy.last_devices", dcType.toString());

		// Save recents
		DeviceCatalog.DeviceType[] recentTypes = getRecentDevices(context);
		if (recentTypes.length == 0) {
			editor.putString("com.galrelin.dcbuddy.recent_devices", dcType.toString());
		} else {
			if (recentTypes[0] != dcType) {
				// The loop stops once the counter reaches 1, so at most nine older entries are
				// added after dcType, for ten in total.
				int maxRecentCount = 10;
				String data = dcType.toString();
				for (int i = 0; i < recentTypes.length && maxRecentCount > 1; i++) {
					if (recentTypes[i] == dcType)
						continue;
					data += ";" + recentTypes[i];
					maxRecentCount--;
				}
				editor.putString("com.galrelin.dcbuddy.recent_devices", data);
			}
		}
		editor.apply();		
	}

	
	public static boolean isMetricUnits(Context context) {
		// Only "i" counts as imperial, and it is also the default. Any other stored string counts
		// as metric, and an unset key gives false.
		return !PreferenceManager.getDefaultSharedPreferences(context).getString("user_units", "i").equals("i");
	}
	public static int getConservatism(Context context) {
		final String VALUE_LOW = "l";
		final String VALUE_MEDIUM = "m";
		final String VALUE_HIGH = "c";

		// The codes do not map to numbers in low-to-high order: "l" gives 2, "m" (also the
		// default) gives 0, "c" gives 1, and any other string gives -1.
		String conservatism = PreferenceManager.getDefaultSharedPreferences(context).getString("user_conservatism", VALUE_MEDIUM);
		if (conservatism.equals(VALUE_LOW)) return 2;
		if (conservatism.equals(VALUE_MEDIUM)) return 0;
		if (conservatism.equals(VALUE_HIGH)) return 1;
		return -1;
	}
	public static boolean isProximityManaged(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("device_manage_byproximity", false);
	}
	public static boolean isAutoDisconnect(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("device_manage_autodisconnect", true);
	}
	public static int getProximityRange(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("device_manage_byproximity_range", 5);
	}
	public static int getProximityThreshold(Context context) {
		// Each step of the range lowers the threshold by 5. The default range 5 gives -25 - 25 =
		// -50, and range 0 gives -25.
		return -25 - getProximityRange(context) * 5;
	}
	public static String getDeviceAddress(Context context) {
		// Returns null when no device is stored, unlike getDeviceName, which falls back to an
		// empty string.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("device_address", null);
	}
	public static String getDeviceType(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("device_type", null);
	}
	public static String getDeviceName(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("device_name", "");
	}
	public static boolean isScientificMode(Context context) {
		return getBooleanPref(context, "com.galrelin.dsocloud.scientific_mode", false);
	}
	public static boolean isSimpleSitesMode(Context context) {
		boolean simple = getBooleanPref(context, "pref_simple_sites", true);
		// Simple mode is off only when scientific mode is on and pref_simple_sites is explicitly
		// false.
		return (!isScientificMode(context)) || simple;
	}
	public static String getAausPurpose(Context context) {
		return getStringPref(context, "com.galrelin.dsocloud.aaus_default_purpose", "0");
	}
	public static String getAausMode(Context context) {
		return getStringPref(context, "com.galrelin.dsocloud.aaus_default_mode", "0");
	}
	public static String getAausGas(Context context) {
		return getStringPref(context, "com.galrelin.dsocloud.aaus_default_gas", "0");
	}
	public static String getAausPlanning(Context context) {
		return getStringPref(context, "com.galrelin.dsocloud.aaus_default_planning", "0");
	}
	public static String getAausEnvironment(Context context) {
		// Joins the set members with ";" in the set's iteration order. A missing set gives "", and
		// so does an empty one.
		Set<String> env = getStringSetPref(context, "com.galrelin.dsocloud.aaus_default_environment", null);
		if (env == null)
			return "";
		String value = "";
		for (String s : env) {
			if (value.length() > 0)
				value += ";";
			value += s;
		}
		return value;
	}
	public static DeviceCatalog.DeviceType[] getRecentDevices(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String recentNames = preferences.getString("com.galrelin.dcbuddy.recent_devices", "");
		// Enum.valueOf throws IllegalArgumentException for any stored name that matches no
		// DeviceType constant.
		if (StreamUtil.isEmpty(recentNames))
			return new DeviceCatalog.DeviceType[0];
		else {
			String[] splitNames = recentNames.split(";");
			DeviceCatalog.DeviceType[] recentTypes = new DeviceCatalog.DeviceType[splitNames.length];
			for (int i = 0; i < splitNames.length; i++)
				recentTypes[i] = DeviceCatalog.DeviceType.valueOf(splitNames[i]);
			return recentTypes;
		}
	}

}
