package com.galrelin.common.bluebuddy;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.Service;
import android.widget.ListView;

import com.galrelin.common.bluebuddy.communication.BasicBuddyCommManager;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BuddyCommsService;
import com.galrelin.common.bluebuddy.communication.dcbuddy.DcBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.fragments.ScanFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import stubbuddy.BlueBuddyStandIn;
import stubbuddy.BuddyHost;

/** Starts the two device services as the application does, and hosts a stand-in BlueBuddy. */
@RunWith(RobolectricTestRunner.class)
public abstract class BuddyTestBase {
    protected final BlueBuddyStandIn device = new BlueBuddyStandIn("00:11:22:33:44:55", "GalreLin-bluebuddy");
    protected Application app;
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @Before
    public void startServices() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // BlueBuddyApplication.onCreate started both services; the host creates them.
        services.addAll(BuddyHost.startServices(app));
        BuddyCommsService.getInstance().setIdleTimeout(true, 180);
        DcBuddyCommunicationManager.getInstance().setIdleTimeout(true, 180);
    }

    @After
    public void stopServices() {
        BuddyHost.stopServices(services);
    }

    protected static void idle(long millis) {
        BuddyHost.idle(millis);
    }

    /** Connects the service to the stand-in and runs the handshake to Connected. */
    protected <T extends BasicBuddyCommManager> T connect(T service, BlueBuddyStandIn standIn) {
        return BuddyHost.connect(service, standIn);
    }

    protected BuddyCommsService connect() {
        return connect(BuddyCommsService.getInstance(), device);
    }

    /** Scan permissions granted and location on, as the scan screen needs. */
    protected void allowScanning() {
        BuddyHost.allowScanning(app);
    }

    /** Taps the first device listed by a scan screen. */
    protected static void tapFirstDevice(ScanFragment scan) {
        BuddyHost.tap((ListView) scan.getView().findViewById(R.id.list), 0);
    }

    protected static <T extends Fragment> T show(T fragment) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }
}
