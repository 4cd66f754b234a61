/*
 * Shared setup for the app-level tests. One static stub server with three handlers is started per
 * test class. Before each test, Robolectric's AsyncTask executor is replaced so tasks run on the
 * calling thread. Helpers drive the app as a user would: main opens the launcher screen and follow
 * starts whatever activity the previous one asked for. settle, pump and await run the main looper
 * three ways: with no clock, in 20 ms clock steps, or by polling with real sleeps for work on
 * other threads. The account helpers register and sign in through the BlueBuddyServerComm
 * singleton and block until its answers come back.
 */
package com.galrelin.suunto;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.galrelin.common.bluebuddyapp.BlueBuddyServerComm;
import com.galrelin.common.bluebuddyapp.ServerLoginTest.Answer;
import com.galrelin.common.divelog.activities.DiveLogCompoundActivity;
import com.galrelin.common.license.LicenseInfo;
import com.galrelin.common.license.LicenseUtils;
import com.galrelin.common.networking.AppResources;

import com.galrelin.divecomputertraining.suunto.R;
import com.galrelin.suunto.activities.SuuntoComputersMainActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.AppBackend;
import stubserver.DctClassServer;
import stubserver.DsoCloud;
import stubserver.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for jobs run from the app's start. Robolectric builds the manifest's
 * SuuntoDiveComputersApplication for every test, on a device with Google Play (the billing
 * stand-in, see stubbilling.PlayStoreShadow); this starts the stub server for the app's three
 * hosts before that, and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StubServer server;
    protected static AppBackend backend;
    protected static DsoCloud dso;

    @BeforeClass
    public static void startServer() throws IOException {
        // All handlers are installed before start, so the server answers every host from the first
        // request.
        server = new StubServer();
        DctClassServer.install(server);
        backend = AppBackend.install(server);
        dso = DsoCloud.install(server);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        // Runs once after the class's last test, pairing with startServer.
        server.stop();
    }

    @Before
    public void runNetworkTasksInline() {
        // Network tasks run as they are started; their results arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Runs the main looper until what is due now is done. */
    protected static void settle() {
        // Each idle runs what is due now, and work that this posts is caught by a later pass; the
        // clock is not moved, so delayed messages stay queued.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper, with its clock, until the queued requests are answered. */
    protected static void pump() {
        for (int i = 0; i < 20; i++) {
            // Twenty 20 ms steps move the looper clock 400 ms in all, so delayed posts up to that
            // long also run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs the main looper, with its clock, until what the app does on other threads gives a value. */
    protected static <T> T await(Callable<T> found) throws Exception {
        // Polls up to 500 times, each with 5 ms of real sleep and 10 ms of looper time, so it
        // gives up after about 2.5 s real time and 5 s looper time; a null from the callable means
        // not yet.
        for (int i = 0; i < 500; i++) {
            T value = found.call();
            if (value != null) return value;
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        throw new AssertionError("no answer");
    }

    /** The dive list (main-menu row "my dives") with its first log tapped: the log viewer. */
    protected static ActivityController<DiveLogCompoundActivity> openFirstLog() {
        Activity list = openDiveList();
        ((ListView) list.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        ActivityController<DiveLogCompoundActivity> viewer = Robolectric.buildActivity(DiveLogCompoundActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        settle();
        return viewer;
    }

    /** An account on the stub server's app backend, registered through the app's server client. */
    protected static void registerAccount(String user, String password) throws InterruptedException {
        // registerAccount must answer true, which means the request was sent; the password goes
        // out hashed, as the app sends it, and await blocks until the reply comes back.
        Answer<String> registered = new Answer<>();
        assertTrue(BlueBuddyServerComm.getInstance().registerAccount(user, LicenseUtils.md5Hex(password),
                user + "@mail.example", "Ann", "Lee", registered));
        registered.await();
    }

    /** Registers an account and signs this device in with it. */
    protected static void signIn(String user, String password) throws InterruptedException {
        registerAccount(user, password);
        Answer<LicenseInfo> login = new Answer<>();
        // The device id is built from the user name, so each test user signs in as a different
        // device.
        BlueBuddyServerComm.getInstance().authenticate(user, LicenseUtils.md5Hex(password), "device-" + user, login);
        login.await();
    }

    /** Types the user name and password on the log-in screen and presses its button. */
    protected static void logIn(Activity login, String user, String password) {
        ((EditText) login.findViewById(AppResources.ViewIds.edit_username)).setText(user);
        ((EditText) login.findViewById(AppResources.ViewIds.edit_password)).setText(password);
        login.findViewById(AppResources.ViewIds.button_login).performClick();
    }

    /** The screen an activity shows in its content area. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T content(Activity activity) {
        // Pending transactions are run first so a fragment added during onCreate can be found.
        activity.getFragmentManager().executePendingTransactions();
        // The cast is unchecked; asking for the wrong type fails with a ClassCastException where
        // the caller uses the result.
        return (T) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The launcher's main screen, as the app starts. */
    protected static Activity main() {
        Activity main = Robolectric.buildActivity(SuuntoComputersMainActivity.class).setup().get();
        settle();
        return main;
    }

    /** Starts the activity the given one asked for, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from) {
        // This takes the intent off the queue; a second call with nothing new started finds null
        // and fails the assertion.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        Class<? extends Activity> type;
        try {
            // The intent must name an explicit component, whose class name is loaded and checked
            // to be an Activity.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // The activity is built with the intent so it sees its extras; setup runs it through
        // create, start and resume.
        T activity = (T) Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Main screen, options menu, settings. */
    protected static <T extends Activity> T openSettings() {
        Activity main = main();
        // Settings is reached from the main screen's options menu.
        shadowOf(main).clickMenuItem(R.id.item_settings);
        return follow(main);
    }

    /** Main screen, row 4: the dive list. */
    protected static <T extends Activity> T openDiveList() {
        Activity main = main();
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 4, 4);
        return follow(main);
    }
}
