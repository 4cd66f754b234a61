/*
 * Supplies the options-menu and navigation-drawer entries for activities through one shared
 * instance. The settings entry opens the class held in settingsActivity. It appears in the options
 * menu only when that activity resolves and the host is not a DrawerActivity. In a drawer,
 * attachDrawer records the returned item ids and selectItem compares against them, so attachDrawer
 * must run first.
 */
package com.galrelin.common.bluebuddyapp;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.galrelin.common.bluebuddyapp.activities.BlueBuddyMainActivity;
import com.galrelin.common.divelog.activities.DiveSiteSearchActivity;
import com.galrelin.common.ui.activities.DrawerActivity;
import com.galrelin.common.ui.activities.NavigationCallbacks;
import com.galrelin.common.util.ActivityUtil;

public class MainMenuHandler extends NavigationCallbacks {
	private MainMenuHandler() { }

	private static MainMenuHandler instance;
	/**
	 * Creates the single instance lazily; the application stores it in
	 * DiveLogGlobals.activityHelper.
	 */
	public static MainMenuHandler getInstance() {
		if (instance == null)
			instance = new MainMenuHandler();
		return instance;
	}

	/**
	 * Public and non-final, so outside code can replace it; every settings entry launches this
	 * class.
	 */
	public static Class<? extends BlueBuddyMainActivity> settingsActivity = BlueBuddyMainActivity.class;

	@Override
	public void populateMenu(Activity activity, Menu menu) {
		activity.getMenuInflater().inflate(AppResources.MenuResources.activity_main, menu);

		if (!ActivityUtil.hasActivityFor(activity, new Intent(activity, settingsActivity)))
			menu.removeItem(AppResources.IdResources.item_settings);
		else if (activity instanceof DrawerActivity) {
			// Settings are in the drawer
			menu.removeItem(AppResources.IdResources.item_settings);
		}
	}

	/**
	 * Both ids stay -1 until attachDrawer assigns them. Each later attach replaces them with the
	 * ids from the latest call.
	 */
	private int settingsMenuItemId = -1;
	private int sitesMenuItemId = -1;

	@Override
	public void attachDrawer(DrawerActivity activity) {
		sitesMenuItemId = activity.addMenuItem(AppResources.StringResources.title_sites, android.R.drawable.ic_menu_myplaces);

		if (ActivityUtil.hasActivityFor(activity, new Intent(activity, settingsActivity))) {
			// Puts settings in a new group, separate from the sites item.
			activity.incrementGroupId();
			settingsMenuItemId = activity.addMenuItem(AppResources.StringResources.title_settings, android.R.drawable.ic_menu_preferences);
		}
	}

	@Override
	public boolean handleMenuItem(Activity activity, MenuItem item) {
		int id = item.getItemId();
		if (id == AppResources.IdResources.item_settings) {
			activity.startActivity(new Intent(activity, settingsActivity));
			return true;
		}
		return false;
	}

	@Override
	public boolean selectItem(DrawerActivity activity, int itemId, FragmentTransaction transaction) {
		if (itemId == settingsMenuItemId) {
			activity.startActivity(new Intent(activity, settingsActivity));

		} else if (itemId == sitesMenuItemId) {
			Intent intent = new Intent(activity, DiveSiteSearchActivity.class);
			// Sends the "user_units" key extra along with for_result set to false.
			AppPreferences.putMetricExtra(intent);
			intent.putExtra("com.galrelin.common.divelog.activities.DiveSiteSearchActivity.for_result", false);
			activity.startActivity(intent);

		} else
			return false;

		// Returns true only for the two drawer items this handler launched.
		return true;
	}
}
