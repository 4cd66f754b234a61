// Stand-in for Google Play services (com.google.android.gms.location.LocationServices): the
// location settings of the host always satisfy a request.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class LocationServices {
    public static final Object API = new Object();

    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {}

    public static final class SettingsApi {
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            // The client and request are ignored, and success is returned without looking at the
            // device's settings, where Play services checks them and may ask for a resolution.
            return new PendingResult<>(new LocationSettingsResult(new Status(LocationSettingsStatusCodes.SUCCESS)));
        }
    }
}
