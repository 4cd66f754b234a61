// Stand-in for Google Play services (com.google.android.gms.common.ConnectionResult): no package
// registry here serves Play services. Only the status codes the app reads.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;

    private ConnectionResult() {}
}
