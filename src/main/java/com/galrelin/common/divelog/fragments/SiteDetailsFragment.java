/*
 * Shows one dive site's details in editable value rows, a rating bar and an embedded map, and
 * writes edits back through the global log filter. The host pushes in the site and an optional log
 * header; onResume reads the unit preference, fills the rows through updateViews and starts the
 * map, whose ready callback and setSite both call updateMap, so markers appear whichever arrives
 * last. The save button leads to saveListener, which copies every row into the site, evicts the
 * header from the log cache and saves the site. Map picks and image picks return through
 * onActivityResult request codes 1, 16 and 17, and a changed rating is stored in onPause.
 */
package com.galrelin.common.divelog.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RatingBar;

import com.galrelin.common.divelog.AppResources;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.DiveLogPrefs;
import com.galrelin.common.divelog.activities.GPSPickerActivity;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.divelog.log.GasSupply;
import com.galrelin.common.ui.valuerow.HideRowsAndNotifyListener;
import com.galrelin.common.ui.valuerow.HideRowsClickListener;
import com.galrelin.common.ui.valuerow.ShowRowsClickListener;
import com.galrelin.common.ui.valuerow.ValueRow;
import com.galrelin.common.ui.valuerow.ValueSelectedListener;
import com.galrelin.common.units.FloatMath;
import com.galrelin.common.units.UnitConverter;
import com.galrelin.common.util.ActivityUtil;
import com.galrelin.common.util.CoordinateFormatter;
import com.galrelin.common.util.StreamUtil;
import com.galrelin.common.util.UtmPoint;
import com.galrelin.common.divelog.map.LocationConverter;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.MessageFormat;
import java.util.Locale;

public class SiteDetailsFragment extends Fragment
{
	/**
	 * Site being shown; may be null until setSite is called, and most methods return early while
	 * it is.
	 */
	private DiveSite site;
	/**
	 * Optional log the site belongs to; when set it adds waypoint markers to the map, changes
	 * which menu items appear, and is evicted from the log cache after edits.
	 */
	private DiveLogHeader logHeader;
	/**
	 * True for meters, false for feet; re-read in every onResume, and used both when filling rows
	 * and when converting row values back to meters on save.
	 */
	private boolean metric;
	private View view;
	/**
	 * Holds the save and cancel buttons; hidden until editing starts and hidden again by either
	 * button.
	 */
	private View saveCancelLayout;
	private ValueRow titleRow;
	private ImageButton iconButton;
	private ValueRow stateRow;
	private ValueRow countryRow;
	private ValueRow cityRow;
	private ValueRow countyRow;
	private ValueRow longitudeRow;
	private ValueRow latitudeRow;
	private ValueRow maxDepthRow;
	private ValueRow elevationRow;
	private ValueRow descriptionRow;
	private RatingBar ratingBar;
	private Button selectButton;
	
	private com.google.android.gms.maps.MapFragment mapFragment;
	/**
	 * Stays null until mapReadyCallback runs, which is why updateMap checks it first.
	 */
	private com.google.android.gms.maps.GoogleMap map;
	
	/**
	 * Built in onCreateView from the editable rows; the edit menu item calls it to show the rows
	 * and the save/cancel bar.
	 */
	private OnClickListener editClickListener;
	/**
	 * Kept here so onCreateView can attach it when setSelectListener runs before the view exists.
	 */
	private OnClickListener selectClickListener;
	
	
	/**
	 * Receives the map from getMapAsync, turns off scroll and zoom gestures so the map stays
	 * centred on the site, keeps the zoom buttons and compass, and then draws the markers.
	 */
	private com.google.android.gms.maps.OnMapReadyCallback mapReadyCallback = new com.google.android.gms.maps.OnMapReadyCallback()
	{
		@Override
		public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap)
		{
			map = googleMap;
			
			map.setTrafficEnabled(false);
			map.setMyLocationEnabled(false);
			map.setMapType(4);
			
			com.google.android.gms.maps.UiSettings settings = map.getUiSettings();
			settings.setZoomControlsEnabled(true);
			settings.setCompassEnabled(true);
			settings.setScrollGesturesEnabled(false);
			settings.setZoomGesturesEnabled(false);
			
			// Needed because setSite may already have run before the map was ready, when updateMap
			// returned early.
			updateMap();
		}
	};
	
	
	/**
	 * Centres the map on the site at zoom level 16, then redraws the log's waypoint markers and
	 * the site marker; does nothing until the map, the site and its location all exist.
	 */
	private void updateMap()
	{
		if (map == null || site == null || site.getLocation() == null) return;
		
		// Center on site and zoom in close
		com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(LocationConverter.toLatLng(site.getLocation()), 16);
		map.moveCamera(cameraUpdate);
		
		// Clear previous overlays
		map.clear();
		
		// Add markers for the profile's points
		if (logHeader != null && logHeader.getProfile() != null &&
			logHeader.getProfile().getWaypointCount() > 0)
		{
			DiveLogProfile profile = logHeader.getProfile();
			
			for (int i = 0; i < profile.getWaypointCount(); i++)
			{
				// Waypoints without a spec position are skipped; those with one are converted from
				// a UTM point to a Location and then to map coordinates.
				GasSupply gasSupply = profile.getWaypoint(i);
				
				if (gasSupply.getSpec() != null)
				{
					MarkerOptions markerOptions = new MarkerOptions();
					markerOptions.position(LocationConverter.toLatLng(UtmPoint.toLocation(gasSupply.getSpec())));
					markerOptions.draggable(false);
					
					// Ascent and drop points get their own icons; every other gas mix value gets
					// the generic feature icon.
					switch (gasSupply.getGasMix())
					{
						case AscentPoint:
							markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(AppResources.DiveIcons.ic_marker_ascent));
							break;
						case DropPoint:
							markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(AppResources.DiveIcons.ic_marker_descent));
							break;
						default:
							markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(AppResources.DiveIcons.ic_marker_feature));
							break;
					}

					map.addMarker(markerOptions);
				}
			}
		}
			
		// Add site overlay
		MarkerOptions markerOptions = new MarkerOptions();
		// The title is set only for a non-empty name, while the description snippet is always set.
		if (!StreamUtil.isEmpty(site.getName()))
			markerOptions.title(site.getName());
		markerOptions.snippet(site.getDescription());
		markerOptions.position(LocationConverter.toLatLng(site.getLocation()));
		markerOptions.draggable(false);
		markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(AppResources.DiveIcons.pin_diveflag_server));
		map.addMarker(markerOptions);
	}
	
	
	/**
	 * Copies the site into the rows, converting depth and altitude to feet when metric is off;
	 * returns early before onCreateView has built the view or while no site is set.
	 */
	private void updateViews()
	{
		if (site == null || view == null) return;
		
		// Site Name
		titleRow.setValueText(site.getName());
		
		// Icon
		if (DiveLogGlobals.logFilter != null)
		{
			// The icon is read back from the filter each time, so a newly saved crop appears after
			// updateViews runs; with no filter the button keeps its current image.
			Bitmap siteIcon = DiveLogGlobals.logFilter.loadIcon(site, getActivity());
			
			if (siteIcon != null)
				iconButton.setImageBitmap(siteIcon);
			else
				iconButton.setImageResource(AppResources.DiveIcons.ic_diveflag);
		}
	
		// Values
		stateRow.setValueText(site.getState());
		countryRow.setValueText(site.getCountry());
		cityRow.setValueText(site.getCity());
		countyRow.setValueText(site.getCounty());
		
		Location loc = site.getLocation();
		
		if (loc != null)
		{
			double latValue = loc.getLatitude();
			double longValue = loc.getLongitude();
			
			// Each coordinate row keeps the raw float for saving and separate formatted text for
			// display.
			latitudeRow.setValueFloat((float)latValue);
			longitudeRow.setValueFloat((float)longValue);
			latitudeRow.setValueText(CoordinateFormatter.formatLatitude(latValue, 2));
			longitudeRow.setValueText(CoordinateFormatter.formatLongitude(longValue, 2));
		}
		else
		{
			// Without a location the rows show the "none" label, and their float values of zero
			// are what saveListener later writes back.
			latitudeRow.setValueFloat(0.0f);
			longitudeRow.setValueFloat(0.0f);
			
			latitudeRow.setValueText(getString(AppResources.Strings.label_loginfo_location_none));
			longitudeRow.setValueText(getString(AppResources.Strings.label_loginfo_location_none));
		}
		
		if (metric)
		{
			// A pattern that MessageFormat rejects throws IllegalArgumentException; the rows then
			// fall back to no format rather than failing the whole refresh.
			try {
				MessageFormat mf = new MessageFormat(
						getString(AppResources.Strings.format_depth_meters));
				maxDepthRow.setFormat(mf);
				elevationRow.setFormat(mf);
			} catch (IllegalArgumentException e) {
				maxDepthRow.setFormat(null);
				elevationRow.setFormat(null);
			}
			
			// Depth is stored in meters, so in metric mode it is shown unchanged.
			maxDepthRow.setValueFloat(site.getMaxDepth());
			
			if (loc != null)
				elevationRow.setValueFloat((float)loc.getAltitude());
			else
				elevationRow.setValueFloat(0.0f);
		}
		else
		{
			try {
				MessageFormat mf = new MessageFormat(
						getString(AppResources.Strings.format_depth_feet));
				maxDepthRow.setFormat(mf);
				elevationRow.setFormat(mf);
			} catch (IllegalArgumentException e) {
				maxDepthRow.setFormat(null);
				elevationRow.setFormat(null);
			}
			
			maxDepthRow.setValueFloat(UnitConverter.toFeet(site.getMaxDepth()));
			
			if (loc != null)
				elevationRow.setValueFloat((float)UnitConverter.toFeet(loc.getAltitude()));
			else
				elevationRow.setValueFloat(0.0f);
		}
		
		descriptionRow.setValueText(site.getDescription());
	}
	
	
	public DiveSite getSite() {
		return site;
	}
	
	
	/**
	 * Stores the listener and, if the view already exists, attaches it at once; a null listener
	 * hides the select button, any other shows it.
	 */
	public void setSelectListener(OnClickListener listener)
	{
		selectClickListener = listener;
		
		if (selectButton != null)
		{
			selectButton.setOnClickListener(listener);
			if (listener != null)
				selectButton.setVisibility(View.VISIBLE);
			else
				selectButton.setVisibility(View.GONE);
		}
	}
	
	
	public void setLogHeader(DiveLogHeader header)
	{
		logHeader = header;
	}
	
	
	/**
	 * Stores the site and refreshes the rows and rating only while resumed, since the views may
	 * not exist otherwise; onResume covers the other case.
	 */
	public void setSite(DiveSite site)
	{
		this.site = site;
		
		if (isResumed() && this.site != null)
		{
			ratingBar.setRating(this.site.getRating());
			updateViews();
		}
		
		// A negative local id makes the filter save the site as soon as it is shown.
		if (this.site != null && this.site.getLocalId() < 0 &&
			DiveLogGlobals.logFilter != null)
		{
			DiveLogGlobals.logFilter.saveSite(getActivity(), this.site);
		}
		
		updateMap();
	}
	
	
	/**
	 * Runs from the save button and from a map pick: creates a site if none is set, copies every
	 * row into it (converting feet back to meters when metric is off), builds a new Location from
	 * the rows, evicts the log header from the cache and saves the site.
	 */
	private ValueSelectedListener saveListener = new ValueSelectedListener()
	{
		@Override
		public void onValueSelected(int index)
		{
			if (site == null)
				site = new DiveSite();
			
			// Site Name
			site.setName(titleRow.getValueText());
			
			// Location
			site.setState(stateRow.getValueText());
			site.setCountry(countryRow.getValueText());
			site.setCity(cityRow.getValueText());
			site.setCounty(countyRow.getValueText());
			
			if (metric)
				site.setMaxDepth(maxDepthRow.getValue().floatValue);
			else
				site.setMaxDepth(UnitConverter.toMeters(maxDepthRow.getValue().floatValue));
			
			// A fresh Location replaces the site's old one, so only altitude, latitude and
			// longitude from the rows are kept.
			Location loc = new Location("user_settings");
			if (metric)
				loc.setAltitude(elevationRow.getValue().floatValue);
			else
				loc.setAltitude(UnitConverter.toMeters(elevationRow.getValue().floatValue));
			loc.setLongitude(longitudeRow.getValue().floatValue);
			loc.setLatitude(latitudeRow.getValue().floatValue);
			site.setLocation(loc);
			
			// Description
			site.setDescription(descriptionRow.getValueText());
			
			// Update cache and filter
			if (DiveLogGlobals.logCache != null && logHeader != null)
				DiveLogGlobals.logCache.removeHeader(getActivity(), logHeader);
			if (DiveLogGlobals.logFilter != null)
				DiveLogGlobals.logFilter.saveSite(getActivity(), site);
		}
	};
	
	
	/**
	 * Opens an image picker; its result comes back with request code 16.
	 */
	private OnClickListener pickImageListener = new OnClickListener() {
		@Override
		public void onClick(View v)
		{
			Intent i = new Intent(Intent.ACTION_PICK);
			i.setType("image/*");
			startActivityForResult(i, 16);
		}
	};
	
	
	/**
	 * Dispatches by request code: 1 carries a map position, 16 a picked image to crop, 17 the
	 * cropped icon; other codes go to the base class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Position picked on the map
			case 1:
			{
				if (resultCode == Activity.RESULT_OK)
				{	
					Bundle results = data.getExtras(); 
					// The picker returns doubles under "latitude" and "longitude", which the rows
					// hold as floats.
					float latitude = (float)results.getDouble("latitude");
					float longitude = (float)results.getDouble("longitude");
					
					latitudeRow.setValueFloat(latitude);
					longitudeRow.setValueFloat(longitude);
					
					// Reads all rows back, so any other values currently shown in the rows are
					// saved with the new position before the views are refreshed.
					saveListener.onValueSelected(0);
					updateViews();
				}
				break;
			}
			// Image picked: crop it to a 64x64 icon
			case 16:
			{
				super.onActivityResult(requestCode, resultCode, data);
				
				if (resultCode == Activity.RESULT_OK)
				{
					Uri uri = data.getData();
			        // Asks a crop activity for a square 64x64 image; "return-data" makes it return
			        // the bitmap in the result extras under "data", read in case 17.
			        Intent crop = new Intent("com.android.camera.action.CROP");
			        crop.setType("image/*");
			        crop.setData(uri);
			        crop.putExtra("outputX", 64);
			        crop.putExtra("outputY", 64);
			        crop.putExtra("aspectX", 1);
			        crop.putExtra("aspectY", 1);
			        crop.putExtra("scale", true);
			        crop.putExtra("return-data", true);
			        
			        startActivityForResult(crop, 17);
				}
				break;
			}
			// Cropped icon
			case 17:
			{
				if (resultCode == Activity.RESULT_OK)
				{
					Bundle extras = data.getExtras();
					Bitmap bitmap = (Bitmap) extras.getParcelable("data");
					
					if (DiveLogGlobals.logFilter != null)
						DiveLogGlobals.logFilter.saveIcon(site, bitmap, getActivity());
					updateViews();
				}
				break;
			}
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	/**
	 * Opens the site's coordinates in a maps viewer; nothing happens when the site has no
	 * location.
	 */
	private OnClickListener openMapListener = new OnClickListener() {
		@Override
		public void onClick(View v)
		{
			if (site.getLocation() != null)
			{
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW); 
				
				// Locale.US keeps a dot as the decimal separator whatever the device locale; %f
				// prints six decimals, so a latitude of 25.5 becomes 25.500000.
				String link = String.format(Locale.US, "http://maps.google.com/maps?q=%1$f,%2$f" +
						"&sll=%1$f,%2$f", site.getLocation().getLatitude(), site.getLocation().getLongitude());
				
				intent.setData(Uri.parse(link)); 
				startActivity(intent);
			}
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The fragment instance survives configuration changes, so site, logHeader, the listeners
		// and mapFragment keep their values while the views are rebuilt in onCreateView.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		view = inflater.inflate(
				AppResources.Layouts.fragment_site_details, container, false);
		
		titleRow = (ValueRow)view.findViewById(AppResources.Ids.row_title);
		iconButton = (ImageButton)view.findViewById(AppResources.Ids.btn_icon);
		stateRow = (ValueRow)view.findViewById(AppResources.Ids.row_state);
		countryRow = (ValueRow)view.findViewById(AppResources.Ids.row_country);
		cityRow = (ValueRow)view.findViewById(AppResources.Ids.row_city);
		countyRow = (ValueRow)view.findViewById(AppResources.Ids.row_county);
		longitudeRow = (ValueRow)view.findViewById(AppResources.Ids.row_long);
		latitudeRow = (ValueRow)view.findViewById(AppResources.Ids.row_lat);
		maxDepthRow = (ValueRow)view.findViewById(AppResources.Ids.row_maxdepth);
		elevationRow = (ValueRow)view.findViewById(AppResources.Ids.row_elevation);
		descriptionRow = (ValueRow)view.findViewById(AppResources.Ids.row_description);
		ratingBar = (RatingBar)view.findViewById(AppResources.Ids.ratebar_site_rating);
		saveCancelLayout = view.findViewById(AppResources.Ids.layout_savecancel);
		
		// Latitude and longitude are not in this array, so editing never shows them as input rows;
		// they change only through the map pick in onActivityResult.
		ValueRow[] rows = new ValueRow[] {
			titleRow, stateRow, countryRow, cityRow, countyRow,
			maxDepthRow, elevationRow, descriptionRow
		};
		
		Button saveBtn = (Button)saveCancelLayout.findViewById(
				AppResources.Ids.btn_ok);
		Button cancelBtn = (Button)saveCancelLayout.findViewById(
				AppResources.Ids.btn_cancel);
		selectButton = (Button)view.findViewById(AppResources.Ids.button_select_site);
		
		// Setup button
		OnClickListener okClickListener = new HideRowsAndNotifyListener(
				saveCancelLayout, rows, saveListener, 0);
		OnClickListener cancelClickListener = new HideRowsClickListener(
				saveCancelLayout, rows);
		
		saveBtn.setOnClickListener(okClickListener);
		cancelBtn.setOnClickListener(cancelClickListener);
		saveCancelLayout.setVisibility(View.GONE);
		
		// Setup editing
		editClickListener = new ShowRowsClickListener(saveCancelLayout, rows);
		
		// Setup selection
		if (selectClickListener != null)
		{
			selectButton.setOnClickListener(selectClickListener);
			selectButton.setVisibility(View.VISIBLE);
		}
		else selectButton.setVisibility(View.GONE);
		
		// Setup icon
		iconButton.setOnClickListener(pickImageListener);
		
		// Tapping the details area opens the external map.
		View detailLayout = view.findViewById(AppResources.Ids.layout_details);
		detailLayout.setOnClickListener(openMapListener);
		
		return view;
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Adds no menu when no site is set; otherwise starts from the full edit menu and removes
		// items that do not apply.
		if (site != null)
		{
			inflater.inflate(AppResources.Menus.menu_site_edit, menu);
			
			// Without a log header the site is edited on its own, so the log-only remove and
			// search items go; with a header, delete goes, and edit and GPS also go unless this is
			// the same site object the log's user data holds.
			if (logHeader == null)
			{
				menu.removeItem(AppResources.Ids.menuitem_remove_site);
				menu.removeItem(AppResources.Ids.menuitem_search_site);
			}
			else
			{
				menu.removeItem(AppResources.Ids.menuitem_delete_site);
				if (this.site != logHeader.getUserData().getSite())
				{
					menu.removeItem(AppResources.Ids.menuitem_edit_site);
					menu.removeItem(AppResources.Ids.menuitem_gps_site);
				}
			}
			
			// A site with an external id cannot be deleted, edited or moved here, whatever the log
			// header says.
			if (!StreamUtil.isEmpty(site.getExternalId()))
			{
				menu.removeItem(AppResources.Ids.menuitem_delete_site);
				menu.removeItem(AppResources.Ids.menuitem_edit_site);
				menu.removeItem(AppResources.Ids.menuitem_gps_site);
			}
			
			super.onCreateOptionsMenu(menu, inflater);
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == AppResources.Ids.menuitem_edit_site)
		{
			// A null view is passed because the shared listener does not depend on which view was
			// clicked.
			editClickListener.onClick(null);
			return true;
		}
		else if (item.getItemId() == AppResources.Ids.menuitem_gps_site)
		{
			// Open the GPS picker only if Google Play services are available
			if (com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity().getApplicationContext()) == 0)
			{
				Intent gpsPickerIntent = new Intent(getActivity(), GPSPickerActivity.class);
				// Started on the activity with request code 1, the code handled in
				// onActivityResult.
				getActivity().startActivityForResult(gpsPickerIntent, 1);
			}
			else ActivityUtil.showToast(getActivity(), AppResources.Strings.toast_error_maps_unavail);
		
			return true;
		}
		else if (item.getItemId() == AppResources.Ids.menuitem_delete_site)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(AppResources.Strings.dialog_delete_title);
			builder.setMessage(String.format(getString(AppResources.Strings.dialog_delete_site),
					site.getName()));
			
			// Confirming deletes the site through the filter and then goes back, leaving a screen
			// whose site no longer exists.
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					DiveLogGlobals.logFilter.deleteSite(site, getActivity());
					getActivity().onBackPressed();
				}
			});
			
			builder.setNegativeButton(android.R.string.no, null);
			builder.show();
			
			return true;
		}
			
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Saves a changed rating when the fragment leaves the screen; a rating within 0.01 of the
	 * stored one counts as unchanged and nothing is written.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		if (site == null) return;
		
		float rating = ratingBar.getRating();
		if (FloatMath.isNear(rating, site.getRating(), 0.01f))
			return;
		
		site.setRating(ratingBar.getRating());
		
		// Sites with an external id also send the rating to the communication client, truncated to
		// an int, so 3.5 stars is sent as 3.
		if (DiveLogGlobals.commClient != null && !StreamUtil.isEmpty(site.getExternalId()))
			DiveLogGlobals.commClient.setLogFlag(site.getExternalId(), (int)rating, null);
		
		// Evicting the header makes the cache drop the stale copy of the log that holds the old
		// rating.
		if (DiveLogGlobals.logCache != null && logHeader != null)
			DiveLogGlobals.logCache.removeHeader(getActivity(), logHeader);
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Read on every resume so a unit change made elsewhere applies when the user returns.
		metric = DiveLogPrefs.isFlagEnabled(getActivity(),
				getActivity().getIntent(), "com.galrelin.common.divelog.activities.PrefMetric");
		
		if (site != null)
		{
			ratingBar.setRating(site.getRating());
			updateViews();
		}
		
		// The map fragment is created only once per fragment instance and only when Play services
		// report available; otherwise the map area stays empty.
		if (mapFragment == null)
		{
			if (com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity().getApplicationContext()) == 0)
			{
				mapFragment = com.google.android.gms.maps.MapFragment.newInstance();
				
				// The child map fragment is placed into the map container, and getMapAsync later
				// delivers the map to mapReadyCallback.
				getChildFragmentManager().beginTransaction().
					replace(AppResources.Ids.map_location, mapFragment).commit();
				
				if (mapFragment != null)
					mapFragment.getMapAsync(mapReadyCallback);
			}
		}
	}
}
