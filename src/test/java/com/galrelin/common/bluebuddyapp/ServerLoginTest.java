/*
 * Runs the app's BlueBuddyServerComm against a local stub server: each test starts a fresh server
 * with the app backend, and Answer turns the client's asynchronous callbacks into values the test
 * can assert on, polling while the main looper is advanced.
 */
package com.galrelin.common.bluebuddyapp;

import android.os.Looper;

import com.galrelin.common.license.LicenseInfo;
import com.galrelin.common.license.LicenseUtils;
import com.galrelin.common.networking.ResultCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubserver.AppBackend;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's server client against the stub server's app backend. */
@RunWith(RobolectricTestRunner.class)
public class ServerLoginTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = new StubServer();
        // The backend is installed before the server is started, so it answers from the first
        // request on.
        AppBackend.install(server);
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Collects one callback's answer. */
    public static class Answer<T> implements ResultCallback<T> {
        public T result;
        public String error;
        boolean done;

        @Override public void onResult(T r) { result = r; done = true; }
        @Override public void onError(String e) { error = e; done = true; }

        public Answer<T> await() throws InterruptedException {
            // At most 500 rounds of a 5 ms sleep plus 10 ms of main-looper time, about 2.5 s of
            // real time, so a callback posted to the main thread gets delivered.
            for (int i = 0; i < 500 && !done; i++) {
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
            assertTrue("no answer", done);
            return this;
        }
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        BlueBuddyServerComm comm = BlueBuddyServerComm.getInstance();
        String hash = LicenseUtils.md5Hex("secret");

        Answer<String> registered = new Answer<>();
        // registerAccount returns whether the request went out; the account must exist before the
        // refused login can be checked, hence the await.
        assertTrue(comm.registerAccount("diver1", hash, "diver1@mail.example", "Ann", "Lee", registered));
        registered.await();

        // the right password gives Basic access: AccountTest, through the app's log-in screen
        Answer<LicenseInfo> refused = new Answer<>();
        assertTrue(comm.authenticate("diver1", LicenseUtils.md5Hex("wrong"), "device-1", refused));
        // A wrong hash ends in onError with this text, not in a result.
        assertEquals("incorrect_login", refused.await().error);
    }
}
