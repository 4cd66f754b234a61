// The host's part for the device services in tests: creates the services the Application started
// (as Android would), connects them to stand-ins, and runs the main looper the way the links need.
package stubbuddy;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.ListView;

import com.galrelin.common.bluebuddy.communication.BasicBuddyCommManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public final class BuddyHost {
    private BuddyHost() {
    }

    /** Creates the services the application started (binds have no component). */
    public static List<ServiceController<? extends Service>> startServices(Application app) throws ClassNotFoundException {
        List<ServiceController<? extends Service>> services = new ArrayList<>();
        Intent started;
        // Every recorded started-service intent is used up, so a second call does not create the
        // same services again.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // An intent with no component names no class to build, so it is skipped.
            if (started.getComponent() == null) continue;
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            // create runs first, then startCommand with flags 0 and start id 1, the first start id
            // a service receives.
            services.add(Robolectric.buildService(type, started).create().startCommand(0, 1));
        }
        return services;
    }

    public static void stopServices(List<ServiceController<? extends Service>> services) {
        for (ServiceController<? extends Service> service : services) {
            // Services are destroyed in list order, which is the order they were started.
            service.destroy();
        }
    }

    public static void idle(long millis) {
        // idleFor advances the clock by the whole time and runs every task that falls due along
        // the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper for the given time a millisecond at a time. The bridge's manager
     * re-posts messages at once while its link activates, which idling to a time would spin on.
     */
    public static void run(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // run(1000) makes 1000 steps of one millisecond each.
        for (long end = SystemClock.uptimeMillis() + millis; SystemClock.uptimeMillis() < end; ) {
            // At most 20 due tasks run per step, so a task that re-posts itself with no delay
            // cannot hold the clock still; any remaining tasks wait for the next step.
            for (int i = 0; i < 20 && !looper.isIdle()
                    && looper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis(); i++) {
                looper.runOneTask();
            }
            // The clock moves on after every step, even when tasks remain, so delayed messages
            // fall due one millisecond at a time.
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        }
    }

    /** Connects the service to the stand-in and runs the handshake to Connected. */
    public static <T extends BasicBuddyCommManager> T connect(T service, BlueBuddyStandIn standIn) {
        service.connectToDevice(BuddyRadio.install(standIn));
        // The handshake gets one second of looper time; if the state is not Connected by then, the
        // assert fails.
        idle(1000);
        assertEquals(BasicBuddyCommManager.ConnectionState.Connected, service.getConnectionState());
        return service;
    }

    /** Scan permissions granted and location on, as the scan screen needs. */
    public static void allowScanning(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    /** Taps a row of a scan screen's list. */
    public static void tap(ListView list, int row) {
        // The row view comes from the adapter rather than from the screen, and the row number also
        // serves as the item id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }
}
