// Stand-in for Google Play services (com.google.android.gms.common.api.Status): a status code
// with no resolution, since the stand-in never asks the user to change anything.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Always throws, where Play services does nothing without a resolution.
        throw new IntentSender.SendIntentException("No resolution for status " + statusCode);
    }
}
