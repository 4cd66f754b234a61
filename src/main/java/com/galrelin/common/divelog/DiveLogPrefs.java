/*
 * Reads and writes dive log settings in the app's default SharedPreferences, turning stored short
 * codes and scaled integers into typed values: gear sets kept per numbered slot, the dive log
 * query, conservatism levels, dive plan settings and map choices. Gear set keys are built by
 * slotKey, so loadGearSet reads "slot_<id>_..." entries, and loadDefaultGearSet first reads
 * "default_gear_set" to choose the slot. Map style and source are written with commit and read
 * back by getMapStyle and getMapSource. Every method is static and no state is kept between calls.
 */
package com.galrelin.common.divelog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galrelin.common.divelog.activities.DiveSiteSearchActivity.SearchCriteria;
import com.galrelin.common.divelog.comm.DiveLogQuery;
import com.galrelin.common.divelog.comm.DiveLogQuery.QueryFilter;
import com.galrelin.common.divelog.log.DiveLogUserData.ExposureType;
import com.galrelin.common.divelog.log.DiveLogUserData.SuitStyle;
import com.galrelin.common.simulation.tank.TankSpec;
import com.galrelin.common.util.PreferenceHelper;
import com.galrelin.common.util.StreamUtil;

public class DiveLogPrefs extends PreferenceHelper {

	/**
	 * Inner, non-static class, so each instance needs an enclosing DiveLogPrefs; loadGearSet
	 * creates a short-lived one only for that purpose.
	 */
	public class GearSet {
		
		public String name;
		
		public boolean isDefault;
		
		public TankSpec tank;
		
		public String bcdModel;
		
		public String bcdType;
		
		/**
		 * Fraction of oxygen, stored as a whole percent and divided by 100, so a stored 32 becomes
		 * 0.32.
		 */
		public float airMix;
		
		public float endPressure;
		
		/**
		 * Stored in tenths as an int, so a stored 55 becomes 5.5.
		 */
		public float weights;
		
		public ExposureType suitType;
		
		public SuitStyle suitForm;
		
		public float suitThickness;
		
		public String suitBrand;
	}
	
	
	public static GearSet loadGearSet(Context context, int slotId) {
		
		DiveLogPrefs prefs = new DiveLogPrefs();
		GearSet set = prefs.new GearSet();
		SharedPreferences guts = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Each key goes through slotKey first, so for slot 2 this reads "slot_2_gear_set_name".
		set.name = guts.getString(slotKey("gear_set_name", slotId), null);
		set.bcdModel = guts.getString(slotKey("default_bcd_model", slotId), null);
		set.bcdType = guts.getString(slotKey("default_bcd_type", slotId), null);
		set.suitBrand = guts.getString(slotKey("default_suit_brand", slotId), null);
		set.suitThickness = guts.getInt(slotKey("default_suit_thickness", slotId), 3);
		set.airMix = guts.getInt(slotKey("default_tank_airmix", slotId), 21) / 100.0f;
		set.endPressure = guts.getFloat(slotKey("default_tank_endpressure", slotId), 0.0f);
		set.weights = guts.getInt(slotKey("default_weights", slotId), 0) / 10.0f;
		// True only when the global default slot matches; with no default stored it is -1, which
		// matches only slot -1.
		set.isDefault = guts.getInt("default_gear_set", -1) == slotId;
		
		// A missing entry falls back to "n" and so to None; a code matching no branch leaves
		// suitType null.
		String suitType = guts.getString(slotKey("default_suit_type", slotId), "n");
		if (suitType == null) {

			set.suitType = null;
		}
		else if (suitType.equals("n")) {

			set.suitType = ExposureType.None;
		}
		else if (suitType.equals("w")) {

			set.suitType = ExposureType.Wetsuit;
		}
		else if (suitType.equals("d")) {

			set.suitType = ExposureType.Drysuit;
		}
		
		// A missing entry falls back to "o" (UserDefined); unknown codes leave suitForm null.
		String suitForm = guts.getString(slotKey("default_suit_form", slotId), "o");
		if (suitForm == null) {

			set.suitForm = null;
		}
		else if (suitForm.equals("fb")) {

			set.suitForm = SuitStyle.FullBody;
		}
		else if (suitForm.equals("lj")) {

			set.suitForm = SuitStyle.LongJohns;
		}
		else if (suitForm.equals("tp")) {

			set.suitForm = SuitStyle.TwoPiece;
		}
		else if (suitForm.equals("s")) {

			set.suitForm = SuitStyle.Shorty;
		}
		else if (suitForm.equals("o")) {

			set.suitForm = SuitStyle.UserDefined;
		}
		
		// The tank is found by comparing each known tank's type text with the stored string; if
		// none matches, tank stays null.
		String tankType = guts.getString(slotKey("default_tank_type", slotId), "AL80");
		TankSpec[] tanks = TankSpec.getAllTanks();
		for (TankSpec tank: tanks) {
			
			if (tank.type.toString().equals(tankType)) {
				
				set.tank = tank;
				break;
			}
		}
		
		return set;
	}
	
	/**
	 * Builds a query from the dive log filter preferences; a stored value matching no branch
	 * leaves that query field at whatever DiveLogQuery sets by default.
	 */
	public static DiveLogQuery loadDiveLogFilter(Context context) {

		SharedPreferences guts = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Get the search settings
		//   DivePal / Local / All
		String source = guts.getString("pref_divelog_filter_source", "local");
		//   Date / Location / Name
		String orderBy = guts.getString("pref_divelog_sort_orderby", "date");
		//   Asc / Desc
		String sortDir = guts.getString("pref_divelog_sort_direction", "desc");
		//   All / Mine / Friends / Specific User
		String owner = guts.getString("pref_divelog_filter_owner", "mine");
		//   Hide entries without summary data recorded
		//   Imported, Manual, Plans, Web Import
		String type = guts.getString("pref_divelog_filter_type", "hide_noprofile,imported,manual,plan,virtual,web");
		//   Log date on or after
		String after = guts.getString("pref_divelog_filter_date_after", null);
		//   Log date before or on
		String before = guts.getString("pref_divelog_filter_date_before", null);

		DiveLogQuery query = new DiveLogQuery();
		
		// Sort field
		if (orderBy.equals("date")) {
			
			query.sortField = DiveLogQuery.SortField.Date;
		}
		else if (orderBy.equals("name")) {
			
			query.sortField = DiveLogQuery.SortField.Name;
		}
		else if (orderBy.equals("owner")) {
			
			query.sortField = DiveLogQuery.SortField.Owner;
		}
		else if (orderBy.equals("type")) {
			
			query.sortField = DiveLogQuery.SortField.Type;
		}
		else if (orderBy.equals("location")) {
			
			query.sortField = DiveLogQuery.SortField.Location;
		}
		
		// Sort order
		if (sortDir.equals("asc")) {
			
			query.sortOrder = DiveLogQuery.SortOrder.Ascending;
		}
		else if (sortDir.equals("desc")) {
			
			query.sortOrder = DiveLogQuery.SortOrder.Descending;
		}
		
		// User logs only or related users?
		query.fetchAll = owner.equals("mine");

		// Logs from server or local?
		if (source.equals("all")) {
			
			query.source = DiveLogQuery.DiveLogSource.All;
		}
		else if (source.equals("local")) {
			
			query.source = DiveLogQuery.DiveLogSource.Local;
		}
		else if (source.equals("divepal")) {
			
			query.source = DiveLogQuery.DiveLogSource.Cloud;
			// The cloud source overrides the owner rule above, so fetchAll ends false even when
			// the owner is "mine".
			query.fetchAll = false;
		}
		
		// Filter by owner
		if (owner.equals("friends")) {
			
			query.addFilter(QueryFilter.FriendsLogs, null);
		}
		else if (owner.equals("all")) {
			
			query.addFilter(QueryFilter.AllLogs, null);
		}
		else if (owner.equals("user")) {
			
			// Only the "user" owner reads a name; an unset name is passed as an empty string.
			String name = guts.getString("pref_divelog_filter_owner_name", "");
			query.addFilter(QueryFilter.UserLogs, name);
		}
		
		// Filter by contents and type
		if (type.equals("hide_noprofile")) {
			
			query.addFilter(QueryFilter.ProfilesOnly, null);
		}
		else {

			// The type is compared as one whole string, so the default comma-separated list
			// matches neither "hide_noprofile" nor any single type here and adds no filter.
			String currentType = null;
			if (type.equals("imported")) {
				
				currentType = "4";
			}
			else if (type.equals("manual")) {
				
				currentType = "3";
			}
			else if (type.equals("plan")) {
				
				currentType = "2";
			}
			else if (type.equals("virtual")) {
				
				currentType = "1";
			}
			else if (type.equals("web")) {
				
				currentType = "0";
			}
			
			if (currentType != null) {
				
				// Only one type code can be added, from imported "4" down to web "0".
				query.addFilter(QueryFilter.LogType, currentType);
			}
		}

		// Filter by date
		if (!StreamUtil.isEmpty(after)) {
			
			// Date bounds are skipped when StreamUtil.isEmpty reports them empty, including the
			// null default.
			query.addFilter(QueryFilter.DateStart, after);
		}
		
		if (!StreamUtil.isEmpty(before)) {
			
			query.addFilter(QueryFilter.DateEnd, before);
		}
		
		return query;
	}
	
	/**
	 * Adds or replaces the slot prefix. For slot 3, "default_weights" becomes
	 * "slot_3_default_weights", and "slot_1_default_weights" becomes "slot_3_default_weights"
	 * because the text from the underscore after "1" is kept.
	 */
	public static String slotKey(String rawKey, int slotId) {
		
		if (!rawKey.startsWith("slot_"))
			rawKey = "slot_" + slotId + "_" + rawKey;
		else {
			
			// Searching from index 5 skips the underscore inside "slot_"; a key such as "slot_1"
			// with no later underscore gives -1 here and substring throws.
			int trim = rawKey.indexOf('_', 5);  // Find the underscore after the old slot id and replace up to it
			rawKey = "slot_" + slotId + rawKey.substring(trim);
		}
		
		return rawKey;
	}
	
	public static void saveMapStyle(int mapStyle, Context context) {

		SharedPreferences guts = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = guts.edit();
		editor.putInt("map_style", mapStyle);
		editor.commit();
	}

	public static void saveMapSource(SearchCriteria source, Context context) {

		SharedPreferences guts = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = guts.edit();
		// Stored as the enum ordinal, so getMapSource maps the number back by position in
		// SearchCriteria.values().
		editor.putInt("map_source", source.ordinal());
		editor.commit();
	}

	/**
	 * Returns true when the intent has no such extra. Otherwise the extra names another preference
	 * key, and the flag is on unless that preference holds "i" or is missing, since "i" is the
	 * default.
	 */
	public static boolean isFlagEnabled(Context context, Intent data, String flagKey) {

		boolean checked = true;
		
		if (data.hasExtra(flagKey)) {

			// Get the flag name for this value
			String keyId = data.getStringExtra(flagKey);
			SharedPreferences guts = PreferenceManager.getDefaultSharedPreferences(context);
			checked = !guts.getString(keyId, "i").equals("i");
		}
		
		return checked;
	}
	
	public static int getDivelogConservatism(Context context) {
		
		SharedPreferences guts = PreferenceManager.getDefaultSharedPreferences(context);
		return guts.getInt("pref_divelog_conservatism", 0);
	}

	
	/**
	 * Maps the stored code to a conservatism number: "l" gives 2, "m" or unset gives 0, "c" gives
	 * 1, and any other code gives -1.
	 */
	public static int getUserConservatism(Context context) {
		
		int conservatism = 0;
		SharedPreferences guts = PreferenceManager.getDefaultSharedPreferences(context);
		String algorithm = guts.getString("user_conservatism", "m");
		
		// Translate back to algorithm conservatisms
		if (algorithm.equals("l")) {

			conservatism = 2;			
		}
		else if (algorithm.equals("m")) {

			conservatism = 0;			
		}
		else if (algorithm.equals("c")) {

			conservatism = 1;			
		}
		else {
			
			conservatism = -1;
		}
		
		return conservatism;
	}
	
	public static GearSet loadDefaultGearSet(Context context) {
	
		// With no default stored this passes -1, so loadGearSet reads "slot_-1_..." keys and
		// returns their fallback values.
		int slotId = PreferenceManager.getDefaultSharedPreferences(context).getInt("default_gear_set", -1);
		return loadGearSet(context, slotId);
	}
	
	
	public static boolean isSimulationComputerAvailable(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("simulation_computer_avail", true);		
	}

	public static String getSimulationComputerToShow(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("simulation_computer_to_show", "dn_basic_mobile");		
	}
	
	public static String getSimulationComputerName(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("simulation_computer_to_show_name", "");		
	}
	
	public static int getPlanSurfaceInterval(Context context) {
		return DiveLogPrefs.getIntPref(context, "plan_setting_surface_interval", 60);
	}

	public static int getPlanGasMix(Context context) {
		return DiveLogPrefs.getIntPref(context, "plan_setting_gas_mix", 21);
	}

	/**
	 * Uses the same mapping as getUserConservatism, but reads the plan setting first and falls
	 * back to the user setting, then to "m"; for example an unset plan setting with user "c"
	 * returns 1.
	 */
	public static int getPlanConservatism(Context context) {
		
		int retValue = 0;
		SharedPreferences guts = PreferenceManager.getDefaultSharedPreferences(context);
		String algorithm =
			guts.getString("plan_setting_conservatism", guts.getString("user_conservatism", "m"));
		
		// Translate back to algorithm conservatisms
		if (algorithm.equals("l")) {

			retValue = 2;			
		}
		else if (algorithm.equals("m")) {

			retValue = 0;			
		}
		else if (algorithm.equals("c")) {

			retValue = 1;			
		}
		else {
			
			retValue = -1;
		}

		return retValue;
	}
	
	/**
	 * Returns the raw code rather than the mapped number, defaulting to "m" instead of the user
	 * setting.
	 */
	public static String getPlanConservatismSetting(Context context) {
		return getStringPref(context, "plan_setting_conservatism", "m");
	}
	
	public static String getPlanType(Context context) {
		return getStringPref(context, "plan_setting_plan_type", "custom");
	}

	public static float getPlanMaxDepth(Context context) {
		return getFloatPref(context, "plan_setting_max_depth", 10.0f);
	}

	public static int getPlanMaxTime(Context context) {
		return getIntPref(context, "plan_setting_max_time", 45);
	}
	
	public static SearchCriteria getMapSource(Context context) {

		SharedPreferences guts = PreferenceManager.getDefaultSharedPreferences(context);
		// An ordinal outside the current enum range, such as one saved before values were removed,
		// falls back to Local.
		int intValue = guts.getInt("map_source", SearchCriteria.Local.ordinal());
		SearchCriteria[] criteria = SearchCriteria.values();
		if ((intValue >= 0) && (intValue < criteria.length)) {

			return criteria[intValue];
		}
		
		return SearchCriteria.Local;
	}

	public static int getMapStyle(Context context) {

		SharedPreferences guts = PreferenceManager.getDefaultSharedPreferences(context);
		return guts.getInt("map_style", 0);
	}
}
