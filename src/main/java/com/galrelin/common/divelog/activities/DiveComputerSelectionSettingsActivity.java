package com.galrelin.common.divelog.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.galrelin.common.billing.Billing;
import com.galrelin.common.billing.activities.PurchaseDetailsActivity;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.fragments.DiveComputerDeviceListFragment;
import com.galrelin.common.divelog.fragments.DiveComputerManufacturerFragment;
import com.galrelin.common.divelog.local.IdiveComputerResources;
import com.galrelin.common.libcomputer.ComputerInfo;
import com.galrelin.common.libcomputer.ComputerListStore;
import com.galrelin.common.ui.activities.DelegatingPreferenceActivity;
import com.galrelin.common.util.ActivityUtil;

import java.util.List;

/**
 * Lists manufacturers, or goes straight to the user's own computers. It also wires the static
 * PurchaseDetailsActivity listeners so a purchase can set the simulation computer.
 */
public class DiveComputerSelectionSettingsActivity extends DelegatingPreferenceActivity {
	private DiveComputerManufacturerFragment rootFragment;
	private DiveComputerDeviceListFragment computerFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); //Allow the preference activity to initialize
		
		rootFragment = new DiveComputerManufacturerFragment();
		
		boolean showMyComputers = false;
		// With no show_mine extra, "mine" stays enabled, so hiding manufacturers alone is enough
		// to skip the manufacturer list.
		boolean showMine = true;
		if (getIntent().hasExtra("DiveComputerSelectionSettingsActivity.show_mine")) {
			showMine = getIntent().getBooleanExtra("DiveComputerSelectionSettingsActivity.show_mine", true);
			rootFragment.setShowMine(showMine);
		}
		// The following expression uses non-short-circuit &, so the install check always runs when
		// this extra is present. Example: show_manufactuers=false, no show_mine extra,
		// iDiveComputer installed gives showMyComputers true.
		if (getIntent().hasExtra("DiveComputerSelectionSettingsActivity.show_manufactuers")) {
			boolean showOnline = getIntent().getBooleanExtra("DiveComputerSelectionSettingsActivity.show_manufactuers", true);
			rootFragment.setLoadOnline(showOnline);
			//Go straight to the user's computers when manufacturers are hidden and iDiveComputer is installed
			showMyComputers = showMine & !showOnline & IdiveComputerResources.checkIdiveInstalled(this);
		}
		
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
		
		// In the showMyComputers branch rootFragment is created but never added, so onResume skips
		// its enable check. After a restart the fragment manager has already restored the shown
		// fragment, so none is added again, and a restored root keeps the check.
		if ( savedInstanceState != null ) {
			if ( fragmentManager.findFragmentById(android.R.id.content) instanceof DiveComputerManufacturerFragment ) {
				rootFragment = (DiveComputerManufacturerFragment)fragmentManager.findFragmentById(android.R.id.content);
			}
		} else if ( showMyComputers ) {
			computerFragment = new DiveComputerDeviceListFragment();
			computerFragment.showMyComputers();
			fragTransaction.add(android.R.id.content, computerFragment);
		} else {
			fragTransaction.add(android.R.id.content, rootFragment);
		}
		
		fragTransaction.commit();
		
		// These are static fields, so the values set by the most recently created instance are the
		// ones PurchaseDetailsActivity uses.
		PurchaseDetailsActivity.selectionListener = purchaseCallback;
		
		//Setup the AuthListener before attempting any purchases on computers
		PurchaseDetailsActivity.billingService = DiveLogGlobals.billingListener;
		// A non-null commClient that does not implement BillingAuthListener leaves the previous
		// value in place. A null commClient casts fine and stores null.
		try {
			PurchaseDetailsActivity.authListener = (Billing.BillingAuthListener)DiveLogGlobals.commClient;
		} catch ( ClassCastException e ) {
			//do nothing
		}
		
		//Allow home button to drill back up the stack as well
		ActivityUtil.enableHomeUp(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//Load menus if available
		if (DiveLogGlobals.activityHelper != null) {
			DiveLogGlobals.activityHelper.populateMenu(this, menu);
		}
			
		// Returning true shows the menu even when no helper supplied items.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//Handle action bar selection if available
		if (DiveLogGlobals.activityHelper != null && DiveLogGlobals.activityHelper.handleMenuItem(this, item)) {
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
		
		boolean handled = false;
		String key = pref.getKey();
		String fragmentName = pref.getFragment();
		// The title is passed to setSource together with the key when a manufacturer is chosen.
		String title = pref.getTitle().toString();
		
		//Two fragments are here: the DiveComputerDeviceListFragment and the
		//DiveComputerManufacturerFragment
		
		if ( fragmentName.equals(DiveComputerDeviceListFragment.class.toString())) {
			computerFragment = new DiveComputerDeviceListFragment();
			
			if ( key.equals("com.galrelin.common.divelog.fragments.DiveComputerSelectionManufacturerFragment.MINE") ) {
				//clicked the "Mine" button
				computerFragment.showMyComputers();
				
			} else {
				//clicked on a manufacturer
				computerFragment.setSource(key, title);
			}

			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
	
			//Replace the current fragment
			fragTransaction.replace(android.R.id.content, computerFragment);
	
			//Place back entry in the stack
			fragTransaction.addToBackStack(null);
	
			// The back stack entry lets Back and the home button return to the manufacturer list.
			fragTransaction.commit();
	
			handled = true;
		} else {
			//pass the default behavior
			handled = super.onPreferenceStartFragment(caller, pref);
		}
		
		return handled;
	}
	
	/**
	 * On a completed purchase, only the first saved computer whose gearId matches is written. If
	 * none matches, nothing changes, though the commit still runs. On a failed or cancelled
	 * purchase, both simulation keys are cleared.
	 */
	private PurchaseDetailsActivity.SelectionListener purchaseCallback = new PurchaseDetailsActivity.SelectionListener() {
		@Override
		public void onSelectionChanged(boolean purchaseComplete, String _InternetURL, String _Name, String _GearID) {
			//Modify preferences to set the dive computer to use in the simulation;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DiveComputerSelectionSettingsActivity.this);
			SharedPreferences.Editor edit = prefs.edit();
			if ( purchaseComplete ) {
				//Load the saved computers into a list and iterate the list to find the gearID of the computer
				List<ComputerInfo> savedComputers = ComputerListStore.loadComputers(DiveComputerSelectionSettingsActivity.this);
				for ( ComputerInfo info : savedComputers ) {
					if ( info.gearId.equals(_GearID) ) {
						edit.putString("simulation_computer_to_show_name", _Name);
						edit.putString("simulation_computer_to_show", info.folder);
						break;
					}
				}
			} else {
				//clear the simulation computer preferences
				edit.remove("simulation_computer_to_show_name");
				edit.remove("simulation_computer_to_show");
			}
			
			//commit the changes
			edit.commit();
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		
		//Check if the root prefs are active and iDiveComputer is installed
		if ( rootFragment.isAdded() ) {
			// The screen is disabled when iDiveComputer is missing. Checking in onResume picks up
			// an install made while the activity was paused.
			rootFragment.getPreferenceScreen().setEnabled(IdiveComputerResources.checkIdiveInstalled(this));
		}
		
	}
}
