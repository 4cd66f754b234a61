/*
 * Exercises the device tools reached from settings and from the service notification: disconnect,
 * AutoLog, master reset and password recovery, memory diagnostic and dump, and product
 * registration. Each test connects or scans through BuddyHost and BuddyRadio and drives the
 * screens. It then waits with BuddyHost.idle for the device traffic before checking the device
 * object's state, the toasts or the started intents. The memory dump runs its task on a real
 * thread and turns the main looper by hand, so its wait loops have a deadline.
 */
package com.galrelin.suunto.device;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.communication.BasicBuddyCommManager.ConnectionState;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BuddyCommsService;
import com.galrelin.common.bluebuddy.communication.dcbuddy.DcBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.fragments.AutoLogFragment;
import com.galrelin.common.bluebuddyapp.AppPreferences;
import com.galrelin.common.bluebuddyapp.dcdownload.DeviceCatalog.DeviceType;
import com.galrelin.common.networking.login.LoginActivity;
import com.galrelin.common.ui.preferences.DatePreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import stubbuddy.BlueBuddyStandIn;
import stubbuddy.BuddyHost;
import stubbuddy.BuddyRadio;
import stubbuddy.DiveComputerStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceToolsTest extends DeviceTestBase {

    @Test
    public void notificationDisconnectActionDropsTheLink() throws Exception {
        BuddyCommsService service = BuddyHost.connect(BuddyCommsService.getInstance(), buddy);
        // This is the service's foreground notification, and its first action is the disconnect.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        notification.actions[0].actionIntent.send();
        BuddyHost.idle(100);
        assertEquals(ConnectionState.Disconnected, service.getConnectionState());
        // Dropping the link also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void autoLogStartsFromSettings() throws Exception {
        // without a device no settings row opens AutoLog
        PreferenceScreen top = ((PreferenceFragment) content(openSettings())).getPreferenceScreen();
        // Checks every row of the root adapter. A row fails only if it both opens AutoLogFragment
        // and is enabled, and the failure names it by its key.
        for (int i = 0; i < top.getRootAdapter().getCount(); i++) {
            Preference row = (Preference) top.getRootAdapter().getItem(i);
            assertFalse(row.getKey(), AutoLogFragment.class.getName().equals(row.getFragment()) && row.isEnabled());
        }
        BuddyHost.connect(BuddyCommsService.getInstance(), buddy);
        buddy.waterSamples.add(new int[] {1500, 215});
        Activity settings = openSettings();
        PreferenceFragment device = tap(settings, "device_connected");
        // The data screen must load before its autolog row can be tapped, hence the 5000 ms wait.
        device.onPreferenceTreeClick(device.getPreferenceScreen(), device.findPreference("device_connected_data"));
        BuddyHost.idle(5000);
        Fragment autoLog = tap(settings, "device_data_autolog");
        BuddyHost.idle(200);
        autoLog.getView().findViewById(com.galrelin.common.bluebuddy.R.id.btn_start_autodive).performClick();
        BuddyHost.idle(1500);
        assertEquals(1, (int) buddy.settings.get(0x0e));
        // 5 m under the surface pressure and 21.5 °C, in the app's imperial units
        assertEquals("16.404 ft", ((TextView) autoLog.getView().findViewById(com.galrelin.common.bluebuddy.R.id.lbl_depth_value)).getText().toString());
        assertEquals("70.7 °F", ((TextView) autoLog.getView().findViewById(com.galrelin.common.bluebuddy.R.id.lbl_temperature_value)).getText().toString());
    }

    /** Settings, reset, one of its two choices: the stand-in picked on its scan list, its password given. */
    private void reset(int choice, String password) throws Exception {
        // Scanning must be allowed and buddy placed on the radio before the reset screen starts
        // its scan.
        BuddyHost.allowScanning(app);
        BuddyRadio.install(buddy);
        Activity settings = openSettings();
        Fragment menu = tap(settings, "device_reset");
        menu.getView().findViewById(choice).performClick();
        Fragment reset = content(settings);
        // The advertisement comes after the reset screen is up, so its scan list shows buddy as
        // row 0.
        BuddyRadio.advertise(buddy, null);
        BuddyHost.idle(100);
        Fragment scan = reset.getChildFragmentManager().findFragmentById(com.galrelin.common.bluebuddy.R.id.fragment_scan);
        BuddyHost.tap((ListView) scan.getView().findViewById(com.galrelin.common.bluebuddy.R.id.list), 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The long wait covers the connect, the reset or recovery, and the password exchange.
        BuddyHost.idle(7000);
    }

    @Test
    public void masterResetAndRestoredPasswordFromSettings() throws Exception {
        // The app does not know this password, so the master reset must succeed without it.
        buddy.setPassword("lost");
        buddy.setField(1, "Ann");
        reset(com.galrelin.common.bluebuddy.R.id.btn_master_reset, "1234");
        assertArrayEquals(Arrays.copyOf("1234".getBytes(), 6), buddy.password);
        // The reset also empties field 1 on the device.
        assertEquals("", buddy.field(1));

        // Disconnects first, so the recovery connects afresh.
        BuddyCommsService.getInstance().disconnect();
        reset(com.galrelin.common.bluebuddy.R.id.btn_recover, "1234");
        // Recovery stores the given password in the service's record for the device's address.
        assertEquals("1234", BuddyCommsService.getInstance().getDeviceItemByAddress(buddy.address).password);
    }

    @Test
    public void aMasterResetLeftBeforeTheLinkCameUpIsNotRunOnTheNextConnect() throws Exception {
        buddy.setField(1, "Ann");
        BuddyCommsService service = BuddyCommsService.getInstance();
        // The master reset request is made and dropped before any link comes up. The later plain
        // connect must not run it, so field 1 survives.
        service.connectWithMasterReset(BuddyRadio.install(buddy), "1234");
        service.disconnect();
        BuddyHost.connect(service, buddy);
        BuddyHost.idle(6000);
        assertEquals("Ann", buddy.field(1));
    }

    @Test
    public void memoryDiagnosticFlashesAnOutdatedDevice() throws Exception {
        // 0x2a26 holds the firmware text, and this value is expected to lead to a flash.
        buddy.deviceInfo.put(0x2a26, "FW 20120101");
        buddy.logs.add(new BlueBuddyStandIn.Log(400000000L, new int[][] {{1000, 250}}));
        buddy.setField(1, "Ann");
        BuddyHost.connect(BuddyCommsService.getInstance(), buddy);
        Activity settings = openSettings();
        PreferenceFragment device = tap(settings, "device_connected");
        device.onPreferenceTreeClick(device.getPreferenceScreen(), device.findPreference("device_connected_memdiag"));
        // Confirms the dialog the diagnostic shows before it starts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BuddyHost.idle(90000);
        // After the run the memory has been flashed once, its logs are gone, and field 1 is kept.
        assertEquals(1, buddy.memoryFlashes);
        assertTrue(buddy.logs.isEmpty());
        assertEquals("Ann", buddy.field(1));
        assertEquals("Memory diagnostic complete.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void memoryDumpFromTheDcBuddyIsWrittenAndMailed() throws Exception {
        DiveComputerStandIn computer = new DiveComputerStandIn("00:11:22:33:44:70", DiveComputerStandIn.Family.SuuntoNew);
        computer.memory = new byte[2048];
        // Random(7) makes the 2048 bytes the same on every run, and they are compared byte for
        // byte with the mailed file.
        new Random(7).nextBytes(computer.memory);
        BuddyHost.connect(DcBuddyCommunicationManager.getInstance(), computer);
        AppPreferences.saveRecentDevice(DeviceType.SuuntoD9, app);
        // The dump is written out as a file, so the write permission is granted before the screen
        // opens.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity settings = openSettings();
        PreferenceFragment device = tap(settings, "device_connected");
        device.onPreferenceTreeClick(device.getPreferenceScreen(), device.findPreference("device_connected_memdiag"));
        settle();
        // The dump waits on the device from its own thread, as on a phone, while the looper runs here
        // once that thread has set up the link and sleeps out the link delay.
        Thread[] dumper = new Thread[1];
        // Every AsyncTask now runs on a new thread. The thread is stored in the array, the only
        // place the lambda can hand it out.
        ShadowPausedAsyncTask.overrideExecutor(task -> (dumper[0] = new Thread(task)).start());
        content(settings).getView().findViewById(com.galrelin.divecomputertraining.suunto.R.id.btn_download_all).performClick();
        long end = System.currentTimeMillis() + 60000;
        while (dumper[0].getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < end) Thread.sleep(1);
        Intent chooser = null;
        // Turns the looper in 10 ms steps until an activity is started or the same deadline ends.
        for (; chooser == null && System.currentTimeMillis() < end; Thread.sleep(1)) {
            BuddyHost.run(10);
            chooser = shadowOf(settings).getNextStartedActivity();
        }
        assertNotNull(chooser);
        // The chooser wraps the send intent, whose stream is a file whose path is read back.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri dump = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(computer.memory, Files.readAllBytes(new File(dump.getPath()).toPath()));
    }

    @Test
    public void productRegistrationAsksALoggedOutUserToLogInThenIsSubmittedAndShownAsAlreadyRegistered() throws Exception {
        // The account exists on the server, but the app stays logged out.
        registerAccount("diver07", "secret7");
        BuddyHost.connect(BuddyCommsService.getInstance(), buddy);
        Activity settings = openSettings();
        // logged out: the log-in screen, with the reason
        tap(settings, "device_register");
        assertEquals(settings.getString(com.galrelin.common.bluebuddy.R.string.toast_error_registration_login), ShadowToast.getTextOfLatestToast());
        // This is the log-in screen that the tap started.
        LoginActivity login = follow(settings);
        logIn(login, "diver07", "secret7");
        BuddyHost.idle(500);
        // Back from the log-in leaves settings on its root, so device_register can be tapped
        // again.
        settings.onBackPressed();
        PreferenceFragment form = tap(settings, "device_register");
        BuddyHost.idle(1000);
        DatePreference purchase = (DatePreference) form.findPreference("product_reg.purcahse_time");
        purchase.performClick(form.getPreferenceScreen());
        purchase.onDateChanged(null, 2015, 5, 7);
        ((AlertDialog) purchase.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (String key : new String[] {"store.name", "store.address", "store.city", "store.zip", "store.state", "store.country",
                "store.website", "owner.name_first", "owner.name_last", "owner.address", "owner.city", "owner.zip",
                "owner.state", "owner.country", "owner.email"}) {
            ((EditTextPreference) form.findPreference("product_reg." + key)).setText(key);
        }
        form.findPreference("product_reg.submit").performClick(form.getPreferenceScreen());
        BuddyHost.idle(500);
        assertEquals(settings.getString(com.galrelin.common.bluebuddy.R.string.toast_registration_completed), ShadowToast.getTextOfLatestToast());

        settings.onBackPressed();
        // A second open finds the product registered: submit is turned off and the saved texts
        // come back as summaries.
        form = tap(settings, "device_register");
        BuddyHost.idle(1000);
        Preference submit = form.findPreference("product_reg.submit");
        assertEquals(settings.getString(com.galrelin.common.bluebuddy.R.string.pref_register_submit_already), submit.getSummary());
        assertFalse(submit.isEnabled());
        assertEquals("store.name", form.findPreference("product_reg.store.name").getSummary());
        assertEquals("owner.zip", form.findPreference("product_reg.owner.zip").getSummary());
    }
}
