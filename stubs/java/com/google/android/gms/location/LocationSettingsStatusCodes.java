// Stand-in for Google Play services (com.google.android.gms.location.LocationSettingsStatusCodes).
package com.google.android.gms.location;

import com.google.android.gms.common.ConnectionResult;

public final class LocationSettingsStatusCodes {
    public static final int SUCCESS = ConnectionResult.SUCCESS;
    public static final int RESOLUTION_REQUIRED = 6;
    /**
     * Play services sets 8502, not 7.
     */
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 7;

    private LocationSettingsStatusCodes() {}
}
