/*
 * Base for device tests. Each test gets a fresh BlueBuddyStandIn, the app's device services are
 * started through BuddyHost before it and stopped after it, and helpers reach screens as a user
 * does. BackStackShadow is applied to every subclass through the Config annotation.
 */
package com.galrelin.suunto.device;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.Service;
import android.preference.PreferenceFragment;

import com.galrelin.divecomputertraining.suunto.R;
import com.galrelin.suunto.AppTestBase;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import stubbuddy.BackStackShadow;
import stubbuddy.BlueBuddyStandIn;
import stubbuddy.BuddyHost;

import static org.robolectric.Shadows.shadowOf;

/** Device jobs from the app's start: the device services as the app started them, and a stand-in BlueBuddy. */
@Config(shadows = BackStackShadow.class)
public abstract class DeviceTestBase extends AppTestBase {
    /**
     * JUnit makes one test object per method, so every test gets a new instance. Its address and
     * name are what scans and connects see.
     */
    protected final BlueBuddyStandIn buddy = new BlueBuddyStandIn("00:11:22:33:44:55", "GalreLin-bluebuddy");
    protected Application app;
    private List<ServiceController<? extends Service>> services;

    @Before
    public void startDeviceServices() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The controllers are kept so that exactly these services are stopped after the test.
        services = BuddyHost.startServices(app);
        settle();
    }

    @After
    public void stopDeviceServices() {
        BuddyHost.stopServices(services);
    }

    /** Dive list, add, "download". */
    protected static <T extends Activity> T openDownload() {
        Activity list = openDiveList();
        shadowOf(list).clickMenuItem(R.id.menuitem_add);
        // Item 1 of the add dialog starts the download screen, and follow returns the activity
        // that was started.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        return follow(list);
    }

    /** Taps a preference of the activity's current screen and returns the screen shown then. */
    protected static <T extends Fragment> T tap(Activity activity, String key) {
        // The content is read before and after the click: the fragment returned is the one shown
        // once settle has run, often a new nested screen. T is an unchecked cast, so the caller's
        // type must match.
        PreferenceFragment screen = content(activity);
        screen.onPreferenceTreeClick(screen.getPreferenceScreen(), screen.findPreference(key));
        settle();
        return content(activity);
    }
}
