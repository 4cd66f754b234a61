package com.galrelin.common.bluebuddy;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubbuddy.BlueBuddyStandIn;
import stubbuddy.BuddyRadio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Starts the two device services as the application does, and hosts a stand-in BlueBuddy. */
@RunWith(RobolectricTestRunner.class)
public abstract class BuddyTestBase {
    protected final BlueBuddyStandIn device = new BlueBuddyStandIn("00:11:22:33:44:55", "GalreLin-bluebuddy");
    protected Application app;
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @Before
    public void startServices() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // BlueBuddyApplication.onCreate started both services; the host creates them (binds have no component).
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() == null) continue;
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            services.add(Robolectric.buildService(type, started).create().startCommand(0, 1));
        }
        BuddyCommsService.getInstance().setIdleTimeout(true, 180);
        DcBuddyCommunicationManager.getInstance().setIdleTimeout(true, 180);
    }

    @After
    public void stopServices() {
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Connects the service to the stand-in and runs the handshake to Connected. */
    protected <T extends BasicBuddyCommManager> T connect(T service, BlueBuddyStandIn standIn) {
        BluetoothDevice remote = BuddyRadio.install(standIn);
        service.connectToDevice(remote);
        idle(1000);
        assertEquals(BasicBuddyCommManager.ConnectionState.Connected, service.getConnectionState());
        return service;
    }

    protected BuddyCommsService connect() {
        return connect(BuddyCommsService.getInstance(), device);
    }

    /** Scan permissions granted and location on, as the scan screen needs. */
    protected void allowScanning() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    /** Taps the first device listed by a scan screen. */
    protected static void tapFirstDevice(ScanFragment scan) {
        ListView list = scan.getView().findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    protected static <T extends Fragment> T show(T fragment) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }
}
