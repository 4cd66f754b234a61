/*
 * Lets the user find a dive site by text search or on a map, open it in a details tab, and, when
 * started for a result, return the chosen site to the caller. The three tabs (0 text search, 1
 * map, 2 details) share android.R.id.content: showTab swaps the fragment in and records
 * currentTab, and backTab remembers which tab opened the details. Every onResume builds fresh
 * fragments, so the state that must outlive them is kept in fields and applied again there: the
 * tab, the selected site and a pending activity result. A site reaches the details tab in one of
 * three ways: picked from the list or map, fetched from the server when incomplete, or
 * reverse-geocoded from a map point. If it arrives while paused, it is parked in selectedSite and
 * currentTab instead of committing a transaction.
 */
package com.galrelin.common.divelog.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.galrelin.common.divelog.AppResources;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.DiveLogPrefs;
import com.galrelin.common.divelog.fragments.SiteDetailsFragment;
import com.galrelin.common.divelog.fragments.SiteMapFragment;
import com.galrelin.common.divelog.fragments.SiteSearchFragment;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.divelog.map.LocationConverter;
import com.galrelin.common.divelog.widgets.DiveSiteListener;
import com.galrelin.common.divelog.widgets.LatLngListener;
import com.galrelin.common.networking.LoadingDialog;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.util.ActivityUtil;
import com.galrelin.common.util.StreamUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class DiveSiteSearchActivity extends AppCompatActivity{
		
	/**
	 * Scope of the site search. The text fragment, the map fragment and the saved map-source
	 * preference all use these values, and All and Remote require DiveLogGlobals.resourceCache to
	 * be set.
	 */
	public enum SearchCriteria{
		All,
		Local,
		Remote
	}
	
	/**
	 * 0 text search, 1 map, 2 details; -1 means no tab chosen yet, and onResume resolves it to the
	 * map when one is available, otherwise to the text search.
	 */
	private int currentTab;
	/**
	 * Tab that Back returns to from the details tab; set whenever details are opened from a site
	 * selection or a fetch.
	 */
	private int backTab;
	
	/**
	 * Filled in onSaveInstanceState while on the details tab, or when a geocoded or fetched site
	 * arrives while paused, then handed to the new details fragment in onResume. The Bundle carries it
	 * along with the tab.
	 */
	private DiveSite selectedSite;
	
	/**
	 * True from the end of onResume until onPause; the async callbacks check it so they never
	 * commit a fragment transaction while the activity is paused.
	 */
	private boolean resumed;
	
	private SiteSearchFragment textSearchFragment;
	private SiteMapFragment mapFragment;
	private SiteDetailsFragment siteDetailFragment;
	/**
	 * Fragment actually shown for tab 1; null when Play services are unavailable, in which case
	 * showTab(1) falls back to textSearchFragment.
	 */
	private Fragment mapTab;
	
	/**
	 * Read from the intent and defaults to true; when set, the details fragment gets
	 * saveClickListener and the chosen site is returned as the activity result.
	 */
	private boolean forResult;
	
	/**
	 * Set by onActivityResult, posted once by the next onResume and then cleared.
	 */
	private Runnable pendingResultAction;
	
	/**
	 * Shared by the text list and the map, so both kinds of selection follow the same path to the
	 * details tab.
	 */
	private DiveSiteListener siteSelectListener = new DiveSiteListener() {
		
		@Override
		public void onSiteSelected(DiveSite site) {
			if(site == null)
				return;
				
			// A site with a non-empty external id and a max depth of 0 counts as incomplete. For
			// example, such a site with depth 0 and a comm client is fetched, while the same site
			// with depth 12 is shown at once. Without a comm client it is shown as it is.
			if(!StreamUtil.isEmpty(site.getExternalId()) && site.getMaxDepth() == 0 && DiveLogGlobals.commClient != null){
				// Site without full details => fetch now
				DiveLogGlobals.commClient.updateDiveSite(site.getExternalId(), false, siteCallback);
				// siteCallback dismisses this dialog on both success and error.
				LoadingDialog.show(DiveSiteSearchActivity.this);
			}
			else{
				siteDetailFragment.setSite(site);
				// Remembering the tab before switching lets Back return to the list or the map,
				// whichever the site was picked from.
				backTab = currentTab;
				showTab(2);
			}
		}
	};
	
	private ResultCallback<DiveSite> siteCallback = new ResultCallback<DiveSite>() {
		
		@Override
		public void onResult(DiveSite result) {
			// The fetched site is shown as it came; going through the listener again would fetch it
			// again while its max depth is still 0. A null result shows nothing.
			if(result != null){
				siteDetailFragment.setSite(result);
				backTab = currentTab;
				// showTab commits a transaction, so it only runs while resumed; otherwise onResume
				// sees tab 2 and puts selectedSite into the new details fragment.
				if(resumed)
					showTab(2);
				else{
					selectedSite = result;
					currentTab = 2;
				}
			}
			LoadingDialog.dismissDialog();
		}
		
		@Override
		public void onError(String error) {
			Toast.makeText(DiveSiteSearchActivity.this, AppResources.string.toast_error_site_notvalid, Toast.LENGTH_LONG).show();
			LoadingDialog.dismissDialog();
		}
	};
	
	private View.OnClickListener saveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			if(forResult){
				Intent result = new Intent();
				// Returns whatever site the details fragment holds when Save is pressed; without
				// forResult the activity simply finishes and no result data is set.
				result.putExtra("com.galrelin.common.divelog.activities.log", siteDetailFragment.getSite());
				setResult(RESULT_OK, result);
			}
			
			finish();
		}
	};
	
	private LatLngListener mapClickListener = new LatLngListener(){
		@Override
		public void onLatLngSelected(LatLng location) {
			AsyncTask<LatLng, Void, DiveSite> task = new AsyncTask<LatLng, Void, DiveSite>(){

				@Override
				protected DiveSite doInBackground(LatLng... params) {
					// Only the first parameter is read; execute below always passes a single
					// LatLng.
					LatLng latLng = params[0];
					
					// The site always carries the tapped location. The place names are added only
					// when the Geocoder returns at least one address, and an IOException or
					// IllegalArgumentException leaves a site with a location but no names.
					DiveSite result = new DiveSite();
					result.setLocation(LocationConverter.toLocation(latLng));
					
					Address address = null;
					try{
						Geocoder g = new Geocoder(DiveSiteSearchActivity.this, Locale.getDefault());
						// Asks for at most one address, the nearest match for the point.
						List<Address> addresses = g.getFromLocation(latLng.latitude, latLng.longitude, 1);
						address = addresses != null && addresses.size() > 0 ? addresses.get(0) : null;		
					}
					catch(IOException | IllegalArgumentException ioe){}
					
					if (address != null){
						result.setCity(address.getLocality());
						result.setCounty(address.getSubAdminArea());
						result.setState(address.getAdminArea());
						result.setCountry(address.getCountryName());
					}
					
					return result;
				}
				
				@Override
				protected void onPostExecute(DiveSite result) {
					// Runs on the UI thread; this dismisses the dialog shown in onLatLngSelected
					// before the task was started.
					LoadingDialog.dismissDialog();
					siteDetailFragment.setSite(result);
					// Same rule as siteCallback: switch tabs only while resumed, otherwise park
					// the site for onResume.
					if(resumed)
						showTab(2);
					else{
						selectedSite = result;
						currentTab = 2;
					}
				}
			};
					
			LoadingDialog.show(DiveSiteSearchActivity.this);
			task.execute(location);
		}
	};
	
	/**
	 * Uses replace, so only one tab fragment sits in the content view at a time. The menu is
	 * rebuilt only for tabs 0 and 1, whose items differ. Any unknown value, such as -1, shows the
	 * text search, but currentTab is still set to that value.
	 */
	private void showTab(int tab){
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		boolean updateMenu = false;
		switch(tab){
			case 0:
				ft.replace(android.R.id.content, textSearchFragment);
				updateMenu = true;
				break;
			case 1:
				// Each switch to the map builds a new map fragment, so mapFragment always points
				// at the instance about to be shown.
				initMaps();
				ft.replace(android.R.id.content, mapTab != null ? mapTab : textSearchFragment);
				updateMenu = true;
				break;
			case 2:
				ft.replace(android.R.id.content, siteDetailFragment);
				break;
			default:
				ft.replace(android.R.id.content, textSearchFragment);
				updateMenu = true;
				break;
		}
		
		ft.commit();
		// Set after the commit; onCreateOptionsMenu reads it when the invalidated menu is rebuilt.
		currentTab = tab;
		
		if(updateMenu)
			ActivityUtil.invalidateMenu(this);
		
		if(currentTab == 1){
			// Poll until the map is ready, then attach the listener and current search
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Polling stops if the map fragment is null and otherwise retries every 10 ms
					// until isMapReady is true.
					if(mapFragment != null){
						if(mapFragment.isMapReady()){
							mapFragment.setSiteClickListener(siteSelectListener);
							// Gives the map the same scope as the text list so both show the same
							// set of sites.
							mapFragment.applySearch(textSearchFragment.getSearchScope());
						}
						else
							handler.postDelayed(this, 10);
					}
				}
			}, 10);
		}
	}
	
	/**
	 * Both fields are cleared first, so a failed check never leaves a map fragment from an earlier
	 * call behind.
	 */
	private void initMaps(){
		mapFragment = null;
		mapTab = null;
		
		final int playStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		
		if(playStatus == ConnectionResult.SUCCESS){
			mapFragment = new SiteMapFragment();
			// Opens in browse mode, with GPS picking off and sites tappable; the "new site" menu
			// item turns GPS on later.
			mapFragment.setGpsEnabled(false);
			mapFragment.setSitesSelectable(true);
			mapTab = mapFragment;
		}
		else{
	        // An update-required status shows an extra toast before the general "maps unavailable"
	        // one.
	        if (playStatus == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
	        	ActivityUtil.showToast(this, AppResources.string.toast_error_update_googleplay);
	        }
			mapTab = null;
	         ActivityUtil.showToast(this, AppResources.string.toast_error_maps_unavail);
			 // With no map, an undecided tab falls back to the text search.
			 if(currentTab == -1)
				 currentTab = 0;
		}
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Keep only the lower 16 bits of the request code
		final int lowCode = requestCode & 0xffff;
		
		// Delivered to the current tab once the fragments are recreated in onResume
		pendingResultAction = new Runnable() {
			@Override
			public void run() {
				// currentTab is read when the runnable runs, after onResume has shown the tab, not
				// when the result arrived.
				switch(currentTab){
				case 0:
					textSearchFragment.onActivityResult(lowCode, resultCode, data);
					break;
				case 1:
					if(mapTab != null)
						mapTab.onActivityResult(lowCode, resultCode, data);

					break;
				case 2:
					siteDetailFragment.onActivityResult(lowCode, resultCode, data);
					break;
				}
			}			
		};
	}
	
	@Override
	public void onBackPressed() {
		// On the details tab Back goes to the previous tab instead of leaving; anywhere else the
		// activity ends with RESULT_CANCELED.
		if (currentTab == 2) {
			showTab(backTab);
		} else {
			setResult(RESULT_CANCELED);
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.layout.activity_log_tabs);
		
		forResult = getIntent().getBooleanExtra("com.galrelin.common.divelog.activities.DiveSiteSearchActivity.for_result", true);
		if(savedInstanceState != null){
			// A site is present in the Bundle only when the details tab was showing; otherwise
			// selectedSite is null.
			currentTab = savedInstanceState.getInt("tab");
			selectedSite = (DiveSite) savedInstanceState.get("site");
		}
		else
			currentTab = -1;
		
		ActivityUtil.enableHomeUp(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Tabs 0 and 1 inflate the search menu and drop the item that would switch to the tab
		// already shown; the details tab gets no search items.
		switch(currentTab){
		case 0:
			inflater.inflate(AppResources.menu.menu_site_search, menu);
			menu.removeItem(AppResources.id.menuitem_sitesearch_text);
			break;
		case 1:
			inflater.inflate(AppResources.menu.menu_site_search, menu);
			menu.removeItem(AppResources.id.menuitem_sitesearch_map);
			break;
		}
		
		if(DiveLogGlobals.activityHelper != null)
			DiveLogGlobals.activityHelper.populateMenu(this, menu);
		
		MenuItem item = null;
		// Applies the saved map source again by checking its item and passing it through
		// onOptionsItemSelected. That pushes the scope to both fragments and saves it once more.
		// For All or Remote without resourceCache, the login toast appears instead, and this
		// repeats on every menu rebuild.
		switch(DiveLogPrefs.getMapSource(this)){
		case All:
			item = menu.findItem(AppResources.id.item_source_all);
			break;
		case Local:
			item = menu.findItem(AppResources.id.item_source_local);
			break;
		case Remote:
			item = menu.findItem(AppResources.id.item_source_remote);
			break;
		}
		
		if(item != null){
			item.setChecked(true);
			onOptionsItemSelected(item);
		}
		
		item = null;
		// The saved map style is applied the same way; a stored value that matches none of the
		// four map types leaves no style item checked.
		switch(DiveLogPrefs.getMapStyle(this)){
		case GoogleMap.MAP_TYPE_NORMAL:
			item = menu.findItem(AppResources.id.item_style_normal);
			break;
		case GoogleMap.MAP_TYPE_SATELLITE:
			item = menu.findItem(AppResources.id.item_style_satellite);
			break;
		case GoogleMap.MAP_TYPE_TERRAIN:
			item = menu.findItem(AppResources.id.item_style_terrain);
			break;
		case GoogleMap.MAP_TYPE_HYBRID:
			item = menu.findItem(AppResources.id.item_style_hybrid);
			break;
		}
		
		if(item != null){
			item.setChecked(true);
			onOptionsItemSelected(item);
		}
		
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		
		boolean result = true;
		// The activity helper gets the first chance at every item; the items below are handled
		// only when there is no helper or it returns false.
		if(DiveLogGlobals.activityHelper == null || !DiveLogGlobals.activityHelper.handleMenuItem(this, item)){
			if(itemId == AppResources.id.menuitem_sitesearch_map)
				showTab(1);
			else if(itemId == AppResources.id.menuitem_sitesearch_text)
				showTab(0);
			else if(itemId == AppResources.id.menuitem_sitesearch_new){
				// The null check sees the old map fragment, but showTab(1) builds a new one, so
				// the GPS settings below go to the instance actually shown. A point confirmed on
				// it goes to mapClickListener and is geocoded into a new site.
				if(mapFragment != null){
					showTab(1);
					mapFragment.setGpsEnabled(true);
					mapFragment.setGpsConfirmListener(mapClickListener);
				}
				else{
					// Without a map, a blank site opens straight in the details tab.
					DiveSite site = new DiveSite();
					siteDetailFragment.setSite(site);
					showTab(2);
				}
			}
			else if(itemId == AppResources.id.item_source_all){
				// All and Remote need a logged-in resource cache; without it a centred toast is
				// shown and neither scope nor preference changes.
				if(DiveLogGlobals.resourceCache == null){
					Toast toast = Toast.makeText(this, AppResources.string.toast_error_login_required, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				else{
					textSearchFragment.setSearchScope(SearchCriteria.All);
					if(mapFragment != null)
						mapFragment.applySearch(SearchCriteria.All);
					
					item.setChecked(true);
					
					DiveLogPrefs.saveMapSource(SearchCriteria.All, this);
				}
			}
			else if(itemId == AppResources.id.item_source_local){
				textSearchFragment.setSearchScope(SearchCriteria.Local);
				if(mapFragment != null)
					mapFragment.applySearch(SearchCriteria.Local);
				
				item.setChecked(true);
				
				DiveLogPrefs.saveMapSource(SearchCriteria.Local, this);
			}
			else if(itemId == AppResources.id.item_source_remote){
				if(DiveLogGlobals.resourceCache == null){
					Toast toast = Toast.makeText(this, AppResources.string.toast_error_login_required, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				else{
					textSearchFragment.setSearchScope(SearchCriteria.Remote);
					if(mapFragment != null)
						mapFragment.applySearch(SearchCriteria.Remote);
					
					item.setChecked(true);
					
					DiveLogPrefs.saveMapSource(SearchCriteria.Remote, this);
				}
			}
			else if(itemId == AppResources.id.item_style_normal){
				// The style is saved even with no map fragment, so onCreateOptionsMenu applies it
				// the next time the menu is built.
				if(mapFragment != null)
					mapFragment.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				
				item.setChecked(true);
				
				DiveLogPrefs.saveMapStyle(GoogleMap.MAP_TYPE_NORMAL, this);
			}
			else if(itemId == AppResources.id.item_style_satellite){
				if(mapFragment != null)
					mapFragment.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				
				item.setChecked(true);
				
				DiveLogPrefs.saveMapStyle(GoogleMap.MAP_TYPE_SATELLITE, this);
			}
			else if(itemId == AppResources.id.item_style_hybrid){
				if(mapFragment != null)
					mapFragment.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				
				item.setChecked(true);
				
				DiveLogPrefs.saveMapStyle(GoogleMap.MAP_TYPE_HYBRID, this);
			}
			else if(itemId == AppResources.id.item_style_terrain){
				if(mapFragment != null)
					mapFragment.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				
				item.setChecked(true);
				
				DiveLogPrefs.saveMapStyle(GoogleMap.MAP_TYPE_TERRAIN, this);
			}
			else
				result = super.onOptionsItemSelected(item);
		}		
		
		return result;
	}
	
	@Override
	protected void onResume() {		
		// The order matters here. initMaps runs before the -1 check so map availability picks the
		// default tab, and the details fragment exists before showTab.
		textSearchFragment = new SiteSearchFragment();
		initMaps();
		
		if(currentTab == -1){
			if(mapFragment != null)
				currentTab = 1;
			else
				currentTab = 0;
		}
		
		siteDetailFragment = new SiteDetailsFragment();
		if(forResult)
			siteDetailFragment.setSelectListener(saveClickListener);
		
		if(currentTab == 2){
			// selectedSite comes from the saved Bundle or from a callback that arrived while
			// paused.
			siteDetailFragment.setSite(selectedSite);
		}

		int tab = currentTab;
		currentTab = -1;
		// showTab sets currentTab again to the tab passed in.
		showTab(tab);
		
		super.onResume();
		resumed = true;
		
		final Handler handler = new Handler();
		// Attaches the listener to whichever map fragment is current when the delayed post runs.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(mapFragment != null)
					mapFragment.setSiteClickListener(siteSelectListener);
			}
		}, 1);
		
		if(pendingResultAction != null){
			// Posted rather than run directly, so it is queued behind the fragment transaction
			// just committed by showTab.
			handler.post(pendingResultAction);
			pendingResultAction = null;
		}
		
		textSearchFragment.setSiteSelectedListener(siteSelectListener);
	}
	
	@Override
	protected void onPause() {
		// Cleared before super.onPause so callbacks from now on park their site instead of
		// changing tabs.
		resumed = false;
		super.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("tab", currentTab);
		// Only the details tab saves a site, taken from the live fragment so it matches what is on
		// screen.
		if(currentTab == 2){
			selectedSite = siteDetailFragment.getSite();
			outState.putParcelable("site", selectedSite);
		}
		
		super.onSaveInstanceState(outState);
		
	}
}
