/*
 * Checks and requests runtime permissions through the support library.
 * requestPermissionsWithRationale returns at once: true when everything is already granted.
 * Otherwise it returns false after either showing a rationale dialog or starting the system
 * request, whose outcome reaches the activity's onRequestPermissionsResult. The dialog's OK button
 * calls the method again with a zero rationale, so that second pass goes straight to the system
 * request.
 */
package com.galrelin.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/** Utility class for requesting Android M permissions. */
public class PermissionUtil {
  /** Request a set of dangerous permissions.
   * @param activity activity with callback
   * @param rationaleRes explanation for granting permission. Pass zero to ignore
   *         permission status.
   * @param permissions a list of permissions to request.
   * @return true if all of the permissions were previously granted.
   */
  public static boolean requestPermissionsWithRationale(final Activity activity,
      int rationaleRes, final String... permissions) {
    if (PermissionUtil.hasPermissions(activity, permissions)) {
      return true;
    }

    // See whether we should show a dialog explaining why we need the permissions;
    // otherwise request them directly.
    boolean proceed = false;
    // The labeled block exits early. A zero rationale leaves proceed false, and the first
    // permission that needs a rationale sets it true.
    PERMISSION_ASK: {
      if (rationaleRes == 0) {
        break PERMISSION_ASK;
      }

      // Show the rationale if the system says any of the permissions
      // has already been denied.
      for (String p : permissions) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) {
          proceed = true;
          break PERMISSION_ASK;
        }
      }
    }

    if (proceed) {
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setMessage(rationaleRes);
      builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Passing 0 as the rationale on re-entry keeps the dialog from showing again.
          PermissionUtil.requestPermissionsWithRationale(activity, 0, permissions);
        }});
      // Not cancelable, so the only way out is OK, which always triggers the request.
      builder.setCancelable(false);
      builder.show();
    } else {
      // Results come back to the activity with request code 1028.
      ActivityCompat.requestPermissions(activity, permissions, 1028);
    }

    // Once more, return false because this method is not blocking. It will later
    // call `onRequestPermissionsResult` though.
    return false;
  }

  /** Returns true if all permissions have been granted already.
   * @param context that has the dangerous permissions
   * @param permissions list of permissions to run a check for
   * @return  true only if all requested permissions are already granted.
   */
  public static boolean hasPermissions(Context context, String... permissions) {
    // An empty permission list passes the loop and returns true.
    for (String p : permissions) {
      if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }

    return true;
  }
}
