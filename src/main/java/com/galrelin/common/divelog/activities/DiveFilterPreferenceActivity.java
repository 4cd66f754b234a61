/*
 * Shows the dive log sort and filter options and keeps each option's summary text in step with the
 * stored filter. onCreate inflates the screen, looks up the preferences into fields, and may drop
 * the owner option according to the activity's meta-data. It then registers a listener so any
 * change to the default shared preferences reruns updateSummaries. updateSummaries loads the saved
 * DiveLogQuery and turns its sort field, sort order and filter pairs into summary strings.
 * onDestroy unregisters the listener, and back press closes the screen with a slide-down that
 * mirrors the slide-up used on opening.
 */
package com.galrelin.common.divelog.activities;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.galrelin.common.divelog.AppResources;
import com.galrelin.common.divelog.DiveLogPrefs;
import com.galrelin.common.divelog.comm.DiveLogQuery;
import com.galrelin.common.divelog.comm.DiveLogQuery.QueryFilter;
import com.galrelin.common.ui.activities.DelegatingPreferenceActivity;
import com.galrelin.common.util.ActivityUtil;
import com.galrelin.common.util.StreamUtil;

public class DiveFilterPreferenceActivity extends DelegatingPreferenceActivity {
	private Preference sortOrderByPreference;
	private Preference sortDirectionPreference;
	private Preference ownerPreference;
	private Preference ownerNamePreference;
	private Preference logTypePreference;
	private Preference dateAfterPreference;
	private Preference dateBeforePreference;
	/**
	 * Group holding ownerNamePreference, which updateSummaries removes and re-adds, so the owner
	 * name row only appears for a single-user filter.
	 */
	private PreferenceGroup filterGroup;
	
	/**
	 * Summaries are rebuilt from the saved query each time, not from the preference widgets, so
	 * every call starts from defaults and reapplies the stored filters.
	 */
	private void updateSummaries() {
		DiveLogQuery dlQuery = DiveLogPrefs.loadDiveLogFilter(this);
		
		//Gets summary text based on stored values
		switch ( dlQuery.sortField ) {
		case Date:
			sortOrderByPreference.setSummary(AppResources.string.array_order_by_date);
			break;
		case Location:
			sortOrderByPreference.setSummary(AppResources.string.array_order_by_loc);
			break;
		case Name:
			sortOrderByPreference.setSummary(AppResources.string.array_order_by_name);
			break;
		case Owner:
			sortOrderByPreference.setSummary(AppResources.string.array_order_by_owner);
			break;
		case Type:
			sortOrderByPreference.setSummary(AppResources.string.array_order_by_type);
			break;
		}
		
		switch ( dlQuery.sortOrder ) {
		case Ascending:
			sortDirectionPreference.setSummary(AppResources.string.array_order_method_asc);
			break;
		case Descending:
			sortDirectionPreference.setSummary(AppResources.string.array_order_method_desc);
			break;
		}
		
		// Reset to the "me" owner and hide the owner name row; both change only if a matching
		// filter item appears below.
		ownerPreference.setSummary(AppResources.string.array_filter_log_owners_me);
		filterGroup.removePreference(ownerNamePreference);
		// These flags start false so that any filter part missing from the query falls back to the
		// "all" or "any" summaries further down.
		boolean logTypeFound = false;
		String logType = null;
		boolean startDateFound = false;
		boolean endDateFound = false;
		boolean hideProfiles = false;
		
		//get the filter array if it is set
		Pair<QueryFilter, String>[] filterArray = dlQuery.getFilters();
		if ( filterArray != null ) {
			//iterate filterArray to determine which filter parts are set - expected items are
			//	QueryFilter.MyLogs
			//	QueryFilter.FriendsLogs
			//	QueryFilter.AllLogs
			//	QueryFilter.LogType
			//=> substring to use for filter (0=web import,1=virtual,2=planner,3=manual,4=file import)
			//	QueryFilter.ProfilesOnly
			//	QueryFilter.UserLogs
			//=> substring to use for username of filter
			//	QueryFilter.DateStart
			//	QueryFilter.DateEnd
			for ( Pair<QueryFilter, String> item : filterArray ) {
				// Items are applied in array order, so if several owner filters are stored, the
				// last one decides the owner summary.
				if ( item.first == QueryFilter.MyLogs ) {
					ownerPreference.setSummary(AppResources.string.array_filter_log_owners_me);
				} else if ( item.first == QueryFilter.FriendsLogs ) {
					ownerPreference.setSummary(AppResources.string.array_filter_log_owners_friend);
				} else if ( item.first == QueryFilter.AllLogs ) {
					ownerPreference.setSummary(AppResources.string.array_filter_log_owners_all);
				} else if ( item.first == QueryFilter.UserLogs ) {
					ownerPreference.setSummary(AppResources.string.array_filter_log_owners_user);
					filterGroup.addPreference(ownerNamePreference);
					ownerNamePreference.setSummary(item.second);
				} else if ( item.first == QueryFilter.LogType ) {
					// The flag is cleared first, so a later LogType item whose value is empty or 9
					// or more characters long overrides an earlier valid one and the summary falls
					// back to "all".
					logTypeFound = false;
					if ( !StreamUtil.isEmpty(item.second) && item.second.length() < 9 ) {
						logType = item.second;
						logTypeFound = true;
					}
				} else if ( item.first == QueryFilter.ProfilesOnly ) {
					// Hiding profiles only changes the summary when no valid log type was found.
					hideProfiles = true;
				} else if ( item.first == QueryFilter.DateEnd ) {
					dateBeforePreference.setSummary(item.second);
					endDateFound = true;
				} else if ( item.first == QueryFilter.DateStart ) {
					dateAfterPreference.setSummary(item.second);
					startDateFound = true;
				}
			}
		}
		
		// logType is non-null past this branch, because logTypeFound is set only together with
		// logType. A single-character value "0" to "4" gets its own summary; for example "3" shows
		// manual. Any other accepted value, such as a longer string, shows the "some" summary.
		if ( !logTypeFound ) {
			if ( hideProfiles ) {
				logTypePreference.setSummary(AppResources.string.array_filter_log_types_all_hideprof);
			} else {
				logTypePreference.setSummary(AppResources.string.array_filter_log_types_all); 
			}
		} else if ( logType.equals("0") ) {
			logTypePreference.setSummary(AppResources.string.array_filter_log_types_web);
		} else if ( logType.equals("1") ) {
			logTypePreference.setSummary(AppResources.string.array_filter_log_types_virtual);
		} else if ( logType.equals("2") ) {
			logTypePreference.setSummary(AppResources.string.array_filter_log_types_plan);
		} else if ( logType.equals("3") ) {
			logTypePreference.setSummary(AppResources.string.array_filter_log_types_manual);
		} else if ( logType.equals("4") ) {
			logTypePreference.setSummary(AppResources.string.array_filter_log_types_imported);
		} else {
			logTypePreference.setSummary(AppResources.string.pref_filter_log_types_some);
		}
		
		// An absent date filter shows "any" rather than leaving an earlier date summary in place.
		if ( !startDateFound ) {
			dateAfterPreference.setSummary(AppResources.string.pref_filter_date_any);
		}
		if ( !endDateFound ) {
			dateBeforePreference.setSummary(AppResources.string.pref_filter_date_any);
		}
	}
	
	//	Unregister when app closed
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
	    @Override
		public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
	        // This will be called whenever a preference is changed in the filter options
	    	//Update the summary to reflect the changes
			updateSummaries();
	    }
	};
	
	/**
	 * Finishes directly instead of using the default back handling; the static/slide-down pair
	 * reverses the transition set in onCreate.
	 */
	@Override
	public void onBackPressed() {		
		//Close the activity to reloading of the filters
		finish();
		
		overridePendingTransition(AppResources.anim.activity_transition_static, 
								  AppResources.anim.activity_transition_slide_down_out);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//override this base class's onCreate, and inflate the preferences from XML
		addPreferencesFromResource(AppResources.xml.pref_filter_options);
		
		// The new screen slides up while the previous one stays still.
		overridePendingTransition(AppResources.anim.activity_transition_slide_up_in,
				  				  AppResources.anim.activity_transition_static);
		
		//Grab references to the user interface preferences
		sortOrderByPreference = findPreference("pref_divelog_sort_orderby");
		sortDirectionPreference = findPreference("pref_divelog_sort_direction");
		ownerPreference = findPreference("pref_divelog_filter_owner");
		ownerNamePreference = findPreference("pref_divelog_filter_owner_name");
		logTypePreference = findPreference("pref_divelog_filter_type");
		dateAfterPreference = findPreference("pref_divelog_filter_date_after");
		dateBeforePreference = findPreference("pref_divelog_filter_date_before");
		// These keys must match the preference XML; updateSummaries dereferences every field, so a
		// missing key would fail there.
		filterGroup = (PreferenceGroup)findPreference("pref_group_filter");
		
		//Hide the online filter preferences if the activity's meta-data asks for it
		PackageManager manager = getPackageManager(); 
		try {
			// A NameNotFoundException is ignored below, which leaves the owner filter visible.
			ActivityInfo aInfo = manager.getActivityInfo(this.getComponentName(), PackageManager.GET_META_DATA);
			Bundle b = aInfo.metaData;
			
			boolean hideOnlineFilters = false;
			if ( b != null && b.containsKey("hide_online_filters") ) {
				hideOnlineFilters = b.getBoolean("hide_online_filters");
			}
			// The removed ownerPreference is still updated by updateSummaries, but it is no longer
			// shown.
			if ( hideOnlineFilters ) {
				//remove the "owners filter" preference
				filterGroup.removePreference(ownerPreference);
			}
		} catch ( PackageManager.NameNotFoundException e ) {
			//do nothing
		}
		
		// The listener is registered only after all fields are assigned, because each callback
		// calls updateSummaries, which uses them.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	
		//Register the changed preference listener
    	prefs.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    	
    	//Set the initial summaries
		updateSummaries();
		
		//Allow home button to go back up
		ActivityUtil.enableHomeUp(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		//Clean up the change listener
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Matches the registration in onCreate, so a destroyed activity no longer receives
		// preference callbacks.
		prefs.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
	}

}
