package com.galrelin.suunto;

import android.os.Looper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;

import stubserver.AppBackend;
import stubserver.DctClassServer;
import stubserver.DsoCloud;
import stubserver.StubServer;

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
        server = new StubServer();
        DctClassServer.install(server);
        backend = AppBackend.install(server);
        dso = DsoCloud.install(server);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void runNetworkTasksInline() {
        // Network tasks run as they are started; their results arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Runs the main looper until what is due now is done. */
    protected static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
