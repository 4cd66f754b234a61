/*
 * Shows a map with GPS picking on and, once a point is confirmed, returns it with RESULT_OK as the
 * double extras "latitude" and "longitude", then finishes.
 */
package com.galrelin.common.divelog.activities;

import android.app.Fragment;
import android.content.Intent;

import com.galrelin.common.divelog.fragments.SiteMapFragment;
import com.galrelin.common.divelog.widgets.LatLngListener;
import com.galrelin.common.ui.activities.SingleFragmentActivity;
import com.google.android.gms.maps.model.LatLng;

public class GPSPickerActivity extends SingleFragmentActivity {
	/**
	 * Called by the map fragment when the user confirms a point; finishing here ends the picker
	 * straight after the result is set.
	 */
	private LatLngListener locationListener = new LatLngListener() {
		@Override
		public void onLatLngSelected(LatLng location) {
			Intent result = new Intent();
			result.putExtra("latitude", location.latitude);
			result.putExtra("longitude", location.longitude);
					
			setResult(RESULT_OK, result);
			finish();
		}
	};
	
	/**
	 * The confirm listener must be set on the fragment here; without it no result is ever set
	 * before the activity closes.
	 */
	protected SiteMapFragment createPickerFragment() {

        SiteMapFragment fragment = new SiteMapFragment();
        
        fragment.setGpsEnabled(true);
        fragment.setGpsConfirmListener(locationListener);

        return fragment;
	}

    @Override
    protected Fragment createFragment() {
        return createPickerFragment();
    }

}
