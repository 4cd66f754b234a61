/*
 * Drawer activity that shows the dive log list, with a header switch between local and cloud logs.
 * The activity's "source_mode" meta-data picks the behaviour: "all" shows the switch, seeded from
 * the saved filter, while "cloud" or "local" force one source and hide the switch. Each switch
 * writes pref_divelog_filter_source and refreshes the list. Menu building and drawer actions go to
 * DiveLogGlobals.activityHelper when it is set, and the cloud login state is tracked so the list
 * refreshes when it changes.
 */
package com.galrelin.common.divelog.activities;

import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.galrelin.common.divelog.AppResources;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.DiveLogPrefs;
import com.galrelin.common.divelog.comm.DiveLogQuery;
import com.galrelin.common.divelog.fragments.LogListFragment;
import com.galrelin.common.ui.activities.DrawerActivity;
import com.galrelin.common.ui.preferences2.WhatsNewDialog;
import com.galrelin.common.util.ActivityUtil;

public class LogSourceActivity extends DrawerActivity{
	
	private RadioButton localRadio, remoteRadio;
    private View sourceSwitchView;
	
	/**
	 * Login state as of the last check; onResume sets it and onCreateOptionsMenu compares against
	 * it.
	 */
	private boolean loggedIn;
	
	/**
	 * Found by its title when the menu is built; it stays null until then, so login clicks before
	 * that do nothing.
	 */
	private MenuItem loginMenuItem;
	
	private LogListFragment logFragment;
	
	/**
	 * Lets the log list fragment trigger the same action as the menu's login item.
	 */
	protected View.OnClickListener loginClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View source) {
			if(loginMenuItem != null)
				onOptionsItemSelected(loginMenuItem);
		}
	};
	
	private CompoundButton.OnCheckedChangeListener sourceChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LogSourceActivity.this);
			// Switching radios fires this for both buttons, and only the newly checked one acts,
			// so each switch writes one value. The remote button stores "all", not a remote-only
			// value.
			if(isChecked){
				SharedPreferences.Editor prefsEdit = prefs.edit();
				if(buttonView == localRadio) {
					prefsEdit.putString("pref_divelog_filter_source", "local");
				}
				else {
					prefsEdit.putString("pref_divelog_filter_source", "all");
				}
				// commit is synchronous, so the new value is stored before refreshList runs.
				prefsEdit.commit();
				logFragment.refreshList();
			}
		}
	}; 
	
	@Override
	protected void onItemSelected(int item, FragmentTransaction ft) {
		if(DiveLogGlobals.activityHelper != null){
			DiveLogGlobals.activityHelper.selectItem(LogSourceActivity.this, item, ft);
		}
	}

    protected LogListFragment createLogFragment() {
        return new LogListFragment();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		logFragment = createLogFragment();
		logFragment.setLoginClickListener(loginClickListener);
		getFragmentManager()
				.beginTransaction()
				.replace(AppResources.id.content, logFragment)
				.commit();
		
		if(DiveLogGlobals.activityHelper != null){
			DiveLogGlobals.activityHelper.attachDrawer(this);
		}

        String sourceMode;
		try {
			// A missing key, missing meta-data or a failed lookup all fall back to "all".
			ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
			Bundle metaData = activityInfo.metaData;
			if(metaData != null && metaData.containsKey("source_mode"))
				sourceMode = metaData.getString("source_mode");
			else
				sourceMode = "all";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			sourceMode = "all";
		}
		
		sourceSwitchView = addHeaderView(AppResources.layout.view_log_source_switch);
		
		localRadio = (RadioButton)sourceSwitchView.findViewById(AppResources.id.rdo_source_local);
		remoteRadio = (RadioButton)sourceSwitchView.findViewById(AppResources.id.rdo_source_remote);
		
		// The radio is seeded before the listeners are attached, so this initial check neither
		// writes the preference nor refreshes the list.
		if(sourceMode.equals("all")) {
			if(DiveLogPrefs.loadDiveLogFilter(this).source == DiveLogQuery.DiveLogSource.Local)
				localRadio.setChecked(true);
			else
				remoteRadio.setChecked(true);
		}
		else if (sourceMode.equals("cloud")) {
			remoteRadio.setChecked(true);
			// The listener is not attached yet, so it is called directly to store the forced
			// source and refresh before the switch is hidden.
			sourceChangeListener.onCheckedChanged(remoteRadio, true);
			sourceSwitchView.setVisibility(View.GONE);
		}
		else if (sourceMode.equals("local")) {
			localRadio.setChecked(false);
			sourceChangeListener.onCheckedChanged(localRadio, true);
			sourceSwitchView.setVisibility(View.GONE);
		}
		
		// Attached only after the initial state is set, so from here on only user changes reach
		// the listener.
		localRadio.setOnCheckedChangeListener(sourceChangeListener);
		remoteRadio.setOnCheckedChangeListener(sourceChangeListener);

        ActivityUtil.enableHomeUp(this);
		
		// The "what's new" dialog is shown only when this activity is the root of its task and the
		// dialog reports it is not up to date.
		if(isTaskRoot() && !WhatsNewDialog.isUpToDate(LogSourceActivity.this))
			WhatsNewDialog.show(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(DiveLogGlobals.activityHelper != null)
			DiveLogGlobals.activityHelper.populateMenu(this, menu);
		
		// Searches from the last item back to the first, keeping the last item whose title is
		// exactly "Log In".
		for(int i = menu.size() - 1; i >= 0; i--) {
			if(menu.getItem(i).getTitle().equals("Log In")) {
				loginMenuItem = menu.getItem(i);
				break;
			}
		}
		
		// Refresh the list when the login state changed
		boolean cloudLogin = DiveLogGlobals.resourceCache != null && DiveLogGlobals.resourceCache.validated;
		// XOR is true only when the two states differ; for example, stored false with a validated
		// cache gives true, so the new state is stored and the list refreshed once.
		if(loggedIn ^ cloudLogin){
			loggedIn = cloudLogin;
			logFragment.refreshList();
		}
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The helper handles the item first; the default handling applies only when there is no
		// helper or it declines.
		return DiveLogGlobals.activityHelper != null && DiveLogGlobals.activityHelper.handleMenuItem(this, item) ||
				super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The state is recomputed and the menu rebuilt on each resume, so loginMenuItem is found
		// again in the new menu.
		loggedIn = DiveLogGlobals.resourceCache != null && DiveLogGlobals.resourceCache.validated;
		invalidateOptionsMenu();
	}
}
