/*
 * Static helpers around activities. They find the Activity or Application behind a Context, lock
 * and unlock screen orientation, and keep the screen awake. Others show long toasts, either
 * centered or at a given gravity, and check which activities can handle an intent. The rest
 * refresh the options menu and the home-up button behind API-level checks. keepScreenOn and
 * allowScreenOff set and clear the same window flag, as lockCurrentOrientation and
 * unlockOrientation set and reset the requested orientation. hasActivityFor is built on
 * queryActivities.
 */
package com.galrelin.common.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/** Interactions between Activity and View. */
public class ActivityUtil {
  /** Returns a numeric representation of the SDK version installed on the current device.
   */
  public static int getSdkVersion() {
    return android.os.Build.VERSION.SDK_INT;
  }

  /** Returns the activity related to the context in which it is created. */
  public static Activity getActivity(Context context) {
    Activity result = null;
    try {
      Context main = context;
      // Walks down the wrapper chain through getBaseContext until an Activity is found or a
      // context that is not a ContextWrapper is reached. Null comes back when no Activity sits
      // anywhere in the chain, as with an application context.
      while (main instanceof ContextWrapper && result == null) {
        if (main instanceof Activity) {
          result = (Activity) main;
        } else {
          main = ((ContextWrapper) main).getBaseContext();
        }
      }
    } catch (ClassCastException e) {
      // Forward null.
    }

    return result;
  }

  /** Forces the specified Activity to stick to the current orientation,
   * portrait or landscape.
   *
   * @parameter activity is the object that must stick to a specific orientation.
   */
  public static void lockCurrentOrientation(Activity activity) {
    // Only portrait and landscape are locked; any other reported orientation leaves the requested
    // orientation unchanged.
    switch (activity.getResources().getConfiguration().orientation) {
      case Configuration.ORIENTATION_PORTRAIT:
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        break;
      case Configuration.ORIENTATION_LANDSCAPE:
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        break;
    }
  }

  /**
   * Shows up a toast containing provided string, centered on current screen.
   *
   * @param activity is the activity displaying the message.
   * @param toRender is the String message to display.
   */
  public static void showToast(Context activity, int toRender) {
    // toRender is a string resource ID, shown for Toast.LENGTH_LONG at the screen center.
    showToastWithGravity(activity, toRender, Gravity.CENTER);
  }

  /**
   * Shows up a toast containing provided string, with specified
   * screen gravity.
   *
   * @param activity is the activity displaying the message.
   * @param toRender is the String message to display.
   * @param gravity is where to display the toast (e.g. Gravity.Center).
   */
  public static void showToastWithGravity(Context activity, int toRender, int gravity) {
    Toast toast = Toast.makeText(activity, toRender, Toast.LENGTH_LONG);
    // Zero x and y offsets place the toast exactly at the gravity position.
    toast.setGravity(gravity, 0, 0);
    toast.show();
  }

  /**
   * Shows up a toast containing provided string, centered on current screen.
   *
   * @param activity is the activity displaying the message.
   * @param toRender is the String message to display.
   */
  public static void showTextToast(Context activity, String toRender) {
    // Same as showToast, but takes the message text itself instead of a resource ID.
    showTextToastWithGravity(activity, toRender, Gravity.CENTER);
  }

  /**
   * Shows up a toast containing provided string, with specified
   * screen gravity.
   *
   * @param activity is the activity displaying the message.
   * @param toRender is the String message to display.
   * @param gravity is where to display the toast (e.g. Gravity.Center).
   */
  public static void showTextToastWithGravity(Context activity, String toRender, int gravity) {
    Toast toast = Toast.makeText(activity, toRender, Toast.LENGTH_LONG);
    toast.setGravity(gravity, 0, 0);
    toast.show();
  }

  /**
   * Check if the device has an activity to process an intent.
   * @param context is either the current activity, or application.
   * @param intent an intent to check whether some activity can process it.
   * @return true if there can be a response to this intent.
   * @return false if no activity can process this intent.
   */
  public static boolean hasActivityFor(Context context, Intent intent) {
    List<ResolveInfo> lst = queryActivities(context, intent);
    // True as soon as at least one activity matches.
    if (lst.size() > 0) {
      return true;
    }
    return false;
  }

  /**
   * Get the Application instance or return null if none.
   *
   * @param context is either the original context instance, or the application.
   */
  public static Application getApplication(Context context) {
    Application application = null;

    try {
      // Checked first, so an Application passed in directly is returned without asking for its
      // application context.
      if (context instanceof Application) {
        application = (Application) context;
      } else if ((context != null) && (context.getApplicationContext() instanceof Application)) {
        application = (Application) context.getApplicationContext();
      }
    } catch (ClassCastException e) {
      // Ignore, return null.
    }

    return application;
  }

  /**
   * Run a query to see which activities can read the given intent within the
   * current project.
   */
  public static List<ResolveInfo> queryActivities(Context context, Intent intent) {
    // MATCH_DEFAULT_ONLY keeps only activities that accept the default category.
    List<ResolveInfo> lst = context.getPackageManager().queryIntentActivities(intent,
        PackageManager.MATCH_DEFAULT_ONLY);
    return lst;
  }

  /** Restores an unspecified screen orientation. This behavior will vary depending
   * on the device.
   */
  public static void unlockOrientation(Activity activity) {
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }

  /**
   * Prevents the device from turning screens off while the activity is
   * running. Do not forget to allowScreenOff() when this
   * activity exits.
   * @param activity {@code this} from a running activity.
   */
  public static void keepScreenOn(Activity activity) {
    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * Restores the ability of the device to turn screens off.
   * @param activity {@code this} from a running activity.
   */
  public static void allowScreenOff(Activity activity) {
    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /** Invalidates the options menu of the activity so that it gets recreated. */
  public static void invalidateMenu(Activity activity) {
    // Below Honeycomb, the method is looked up by name through reflection, so it is called only
    // when the activity's class exposes a public method of that name. When there is none, nothing
    // happens.
    if (ActivityUtil.getSdkVersion() < Build.VERSION_CODES.HONEYCOMB) {
      Method[] methods = activity.getClass().getMethods();
      for (Method method : methods) {
        if (method.getName().equals("invalidateOptionsMenu")) {
          try {
            // Failures are only printed. The loop stops after the first method with that name,
            // whether or not the call succeeded.
            method.invoke(activity);
          } catch (IllegalArgumentException e) {
            e.printStackTrace();
          } catch (IllegalAccessException e) {
            e.printStackTrace();
          } catch (InvocationTargetException e) {
            e.printStackTrace();
          }
          break;
        }
      }
    } else {
      // This method is available from Honeycomb on.
      activity.invalidateOptionsMenu();
    }
  }

  /** Enables the 'parent activity' UI in the top left corner of an Activity under Jellybean or
   * greater when an Activity has a defined parent activity. This API is not available on older
   * Android devices.
   * @return true if the parent activity was registered and can be reached from `activity`.
   * @return false if the parent activity was not found for `activity`.
   */
  public static boolean enableHomeUp(Activity activity) {
    boolean result = false;
    // The SDK check comes first and && short-circuits, so getParentActivityIntent is never called
    // below Jelly Bean. The result is also false when no parent is declared or the activity has no
    // action bar.
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        && activity.getParentActivityIntent() != null
        && activity.getActionBar() != null) {
      activity.getActionBar().setDisplayHomeAsUpEnabled(true);
      result = true;
    }

    return result;
  }
}
