/*
 * Shows dive sites as markers on a Google map, loading them for whatever area the camera shows,
 * and can add a draggable GPS marker for picking a position. onCreateView places a MapFragment and
 * requests the map asynchronously; onMapReady then wires the listeners, creates the DiveSiteFinder
 * and adds the GPS marker. Each camera change asks the finder for the visible area, and its
 * callbacks add site markers and record them in markerSites. Tapping an info window either
 * confirms the GPS position or reports the chosen site. Most public setters do nothing to the map
 * until it is ready, but their flags are applied once it is.
 */
package com.galrelin.common.divelog.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galrelin.common.divelog.AppResources;
import com.galrelin.common.divelog.activities.DiveSiteSearchActivity;
import com.galrelin.common.divelog.map.DiveSiteFinder;
import com.galrelin.common.divelog.map.LocationConverter;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.divelog.widgets.DiveSiteListener;
import com.galrelin.common.divelog.widgets.LatLngListener;
import com.galrelin.common.util.CoordinateFormatter;
import com.galrelin.common.util.StreamUtil;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

public class SiteMapFragment extends Fragment {
	/**
	 * Start mode read from the activity intent in onResume: 0 turns off the my-location layer, 1
	 * (the default when the extra is absent) centres on the current location.
	 */
	private int mapStartAt;

	private GoogleMap googleMap;
	private MapFragment mapFragment;
	private DiveSiteFinder siteLoader;


	private boolean sitesSelectable;
	private boolean gpsEnabled;

	
	private MarkerOptions gpsMarkerOptions;
	private
	Marker gpsMarker;
	
	private LatLngListener gpsConfirmListener;
	
	/**
	 * Maps each site marker back to its DiveSite so an info-window tap can report the site; it is
	 * emptied whenever the finder clears its results.
	 */
	private HashMap<Marker, DiveSite> markerSites;
	private DiveSiteListener siteClickListener;
	
	private View rootView;
	
	public SiteMapFragment() {
		markerSites = new HashMap<Marker, DiveSite>();
	}

	/**
	 * Fires after every camera move: it refreshes the loaded area, then moves the GPS marker to
	 * the new camera target and rewrites its snippet so the marker stays centred with current
	 * coordinates.
	 */
	private GoogleMap.OnCameraChangeListener cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
		
		@Override
		public void onCameraChange(CameraPosition cameraPosition) {
			updateMap();
			if (gpsEnabled && gpsMarker != null) {
				gpsMarker.setPosition(cameraPosition.target);
				gpsMarker.setSnippet(String.format("%s\r\n%s", 
						CoordinateFormatter.formatLatitude(googleMap.getCameraPosition().target.latitude, 2),
						CoordinateFormatter.formatLongitude(googleMap.getCameraPosition().target.longitude, 2)));
				gpsMarker.showInfoWindow();
			}
		}
	};

	/**
	 * Converts the visible region into degree spans, e.g. northeast latitude 10 and southwest
	 * latitude 4 give height 6, and hands them with the camera target to the finder, which decides
	 * whether that area needs loading.
	 */
	private void updateMap() {
		LatLngBounds lbounds = googleMap.getProjection().getVisibleRegion()
				.latLngBounds;
		float height = (float) Math.abs(lbounds.northeast.latitude
				- lbounds.southwest.latitude);
		float width = (float) Math.abs(lbounds.northeast.longitude
				- lbounds.southwest.longitude);

		siteLoader.maybeAddArea(
				LocationConverter.toLocation(googleMap.getCameraPosition()
						.target), height, width);
	}

	/**
	 * Runs once the map exists; until then googleMap, siteLoader and gpsMarker are null, which is
	 * why the other methods check for null first.
	 */
	private OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
		
		@Override
		public void onMapReady(GoogleMap googleMap) {
			SiteMapFragment.this.googleMap = googleMap;

			SiteMapFragment.this.googleMap.setTrafficEnabled(false);
			// Info-window taps go to markerClickListener; marker taps get the value of
			// infoWindowClickListener, which is null.
			SiteMapFragment.this.googleMap.setOnInfoWindowClickListener(markerClickListener);
			SiteMapFragment.this.googleMap
					.setOnMarkerClickListener(infoWindowClickListener);
			SiteMapFragment.this.googleMap.setMyLocationEnabled(true);

			SiteMapFragment.this.googleMap.setOnMyLocationChangeListener(locationListener);

			UiSettings settings = SiteMapFragment.this.googleMap.getUiSettings();

			settings.setZoomControlsEnabled(true);
			settings.setCompassEnabled(true);

			settings.setScrollGesturesEnabled(true);
			settings.setZoomGesturesEnabled(true);

			SiteMapFragment.this.googleMap.setOnCameraChangeListener(cameraChangeListener);
			// The finder is created only here, so onSiteAdded can rely on googleMap being set.
			siteLoader = new DiveSiteFinder(siteLoadListener,
					null);

			gpsMarkerOptions = new MarkerOptions();
			gpsMarkerOptions.title(getString(AppResources.string.mapmarker_gps_title));
			gpsMarkerOptions.snippet(
					String.format("%s\r\n%s", 
							CoordinateFormatter.formatLatitude(SiteMapFragment.this.googleMap.getCameraPosition().target.latitude, 2),
							CoordinateFormatter.formatLongitude(SiteMapFragment.this.googleMap.getCameraPosition().target.longitude, 2)));
			gpsMarkerOptions.position(SiteMapFragment.this.googleMap.getCameraPosition().target);
			gpsMarkerOptions.draggable(true);
			
			// The GPS marker is always added and only hidden, so a setGpsEnabled call made before
			// the map was ready takes effect here through gpsEnabled.
			gpsMarker = SiteMapFragment.this.googleMap.addMarker(gpsMarkerOptions);
			
			gpsMarker.setVisible(gpsEnabled);
		}
	};

	public void setMapType(int type) {
		if (googleMap != null) {
			googleMap.setMapType(type);
		}
	}

	/**
	 * Before the map is ready siteLoader is null and the criteria are dropped rather than stored.
	 */
	public void applySearch(DiveSiteSearchActivity.SearchCriteria criteria) {
		if (siteLoader!=null) {
			siteLoader.setFilter(criteria);
			// Re-requests the current area so the new filter applies without waiting for a camera
			// move.
			updateMap();
		}
	}
	
	public void setGpsConfirmListener(LatLngListener listener) {
		gpsConfirmListener = listener;
	}

	/**
	 * Listener called when a dive site marker is selected
	 * 
	 * @param siteClickListener
	 */
	public void setSiteClickListener(DiveSiteListener siteClickListener) {
		this.siteClickListener = siteClickListener;
	}

	/**
	 * Enables the GPS marker, which follows the camera target and asks to
	 * confirm its position when selected
	 * 
	 * @param location
	 *            true to enable the GPS marker
	 */
	public void setGpsEnabled(boolean location) {
		this.gpsEnabled = location;
		if (gpsMarker != null) {
			gpsMarker.setVisible(location);
			// Replays a camera change so the newly shown marker jumps to the current target with
			// fresh coordinates.
			cameraChangeListener.onCameraChange(googleMap.getCameraPosition());
		}
	}

	public boolean isMapReady() {
		return googleMap != null;
	}

	public void setSitesSelectable(boolean sitesSelectable) {
		this.sitesSelectable = sitesSelectable;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Keeps this instance, with its listeners and markerSites, across activity re-creation.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(AppResources.layout.fragment_site_map,
				container, false);

		// 0 means Google Play services are available
		if ( GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity().getApplicationContext()) == 0 ) {
			mapFragment = MapFragment.newInstance();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				// only after API 17 we can use nested fragments properly
				getChildFragmentManager().beginTransaction().replace(AppResources.id.map_location, mapFragment).commit();
			}
			if (mapFragment != null) {
				mapFragment.getMapAsync(mapReadyCallback);
			}
		}
		
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		try {
			// Looks up the nested map fragment so it is not left behind when the view goes away;
			// an IllegalStateException, as thrown for a commit after state has been saved, is
			// ignored.
			MapFragment oldMapFragment = (MapFragment) getActivity().getFragmentManager()
					.findFragmentById(AppResources.id.map_location);
			if (oldMapFragment != null) {
				getFragmentManager().beginTransaction().remove(oldMapFragment).commit();
			}
		} catch (IllegalStateException exc) {
			// ignored
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (getActivity() != null) {
			// The start mode is re-read on every resume, so a changed intent takes effect the next
			// time the fragment resumes.
			Intent i = getActivity().getIntent();
			if (i.hasExtra("com.galrelin.common.divelog.activities.MapStartAt")) {
				mapStartAt = i.getExtras().getInt("com.galrelin.common.divelog.activities.MapStartAt");
			} else {
				mapStartAt = 1;
			}
	
			switch (mapStartAt) {
			case 0:
				if (googleMap != null) {
					googleMap.setMyLocationEnabled(false);
				}
				break;
			case 1:
				// center on the current location if it is known
				if (googleMap != null) {
					googleMap.setMyLocationEnabled(true);
					Location current = googleMap.getMyLocation();
					if (current != null) {
						LatLng latlng = new LatLng(current.getLatitude(),
								current.getLongitude());
						// Zoom 4 gives a wide view around the user; the first location fix in
						// locationListener zooms in to 15 instead.
						googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 4.0f));
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Left null and installed as the marker click listener in onMapReady.
	 */
	private GoogleMap.OnMarkerClickListener infoWindowClickListener = null;
	
	private GoogleMap.OnInfoWindowClickListener markerClickListener = new GoogleMap.OnInfoWindowClickListener() {

		@Override
		public void onInfoWindowClick(final Marker marker) {
			
			// The GPS marker is checked first. A site marker only reacts when sites are
			// selectable, a listener is set and the marker was added by onSiteAdded.
			if (gpsEnabled && marker!=null && marker.equals(gpsMarker)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(AppResources.string.mapmarker_gps_title);
				builder.setMessage(String.format(getString(AppResources.string.mapmarker_gps_confirmation), 
						CoordinateFormatter.formatLatitude(googleMap.getCameraPosition().target.latitude, 2),
						CoordinateFormatter.formatLongitude(googleMap.getCameraPosition().target.longitude, 2)));
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The marker's position equals the camera target, because the camera
						// listener moves it there on every change.
						LatLng gps = marker.getPosition();
						gpsConfirmListener.onLatLngSelected(gps);					}
				});
				builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			} 
			else
			if (sitesSelectable && siteClickListener != null && markerSites.containsKey(marker)) {
				DiveSite site = markerSites.get(marker);
				siteClickListener.onSiteSelected(site);
			}
		}
	};
	
	private DiveSiteFinder.SearchListener siteLoadListener = 
	new DiveSiteFinder.SearchListener() {
		
		@Override
		public void onSiteAdded(DiveSite site) {

			MarkerOptions mo = new MarkerOptions();
			if (StreamUtil.isEmpty(site.getName())) {
				mo.title(getString(AppResources.string.mapmarker_site_unknown_name));
			} else {
				mo.title(site.getName());
			}
			mo.snippet(site.getDescription());
			mo.position(LocationConverter
					.toLatLng(site.getLocation()));
			mo.draggable(false);

			// sites stored locally have a non-negative id
			if (site.getLocalId() >= 0) {
				mo.icon(BitmapDescriptorFactory
						.fromResource(AppResources.DiveIcons.pin_diveflag_local));
			} else {
				mo.icon(BitmapDescriptorFactory
						.fromResource(AppResources.DiveIcons.pin_diveflag_server));
			}

			Marker marker = googleMap.addMarker(mo);
			markerSites.put(marker, site);
		}
		
		@Override
		public void onCleared() {
			if (googleMap != null) {
				googleMap.clear();
			}
			if (markerSites != null) {
				markerSites.clear();
			}
			
			if (gpsMarker!=null) {
				SiteMapFragment.this.gpsMarker = SiteMapFragment.this.googleMap.addMarker(gpsMarkerOptions);
				SiteMapFragment.this.gpsMarker.setVisible(gpsEnabled);
			}
			
		}
		
		@Override
		public void onAreasChanged() {
		}
	}; 
	
	/**
	 * Reacts to the first non-null fix only: it zooms to the user at 15, then unregisters itself
	 * so later fixes do not pull the camera away from where the user has panned.
	 */
	private GoogleMap.OnMyLocationChangeListener locationListener = new GoogleMap.OnMyLocationChangeListener() {

		@Override
		public void onMyLocationChange(Location location) {
			if (location != null) {
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(location.getLatitude(),
								location.getLongitude()), 15.0f));
				googleMap.setOnMyLocationChangeListener((GoogleMap.OnMyLocationChangeListener)null);
			}
		}
	};
}
