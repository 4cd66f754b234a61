/*
 * Starts the app under Robolectric with a login already saved in its default shared preferences,
 * and checks that the start alone logs in. SavedApp first registers the account on the server,
 * then writes the saved user, password field and login type, and only then runs the app's own
 * onCreate, so the app finds them as it would after an earlier run. The test then reads the
 * server-comm singleton and the global resource cache that the start filled. SavedPadiLoginTest
 * reuses SavedApp, register and assertLoggedIn for login type 2.
 */
package com.galrelin.suunto;

import android.preference.PreferenceManager;

import com.galrelin.common.bluebuddyapp.BlueBuddyServerComm;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.license.LicenseUtils;
import com.galrelin.common.license.level.AccessLevel;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A start with credentials an earlier run saved logs in by itself (login type 1; type 2 in
 * SavedPadiLoginTest, each start a process of its own). The prefs must be on disk before the
 * Application's onCreate reads them, as at a process start: the test's Application writes them as
 * the earlier run left them, then runs the app's own onCreate.
 */
public class SavedLoginTest extends AppTestBase {

    /** The app, started where an earlier run saved a login: user, what it keeps as password, type. */
    public abstract static class SavedApp extends SuuntoDiveComputersApplication {
        abstract String[] saved();

        @Override
        public void onCreate() {
            // Entries are read by position: 0 is the user, 1 is the stored password text, and 2 is
            // the login type as a decimal string for parseInt.
            String[] login = saved();
            // The server account's password hash is always the MD5 hex of the user name, whatever
            // the saved type holds.
            register(login[0], LicenseUtils.md5Hex(login[0]));
            // commit returns only once the values are written, so they are in place before
            // super.onCreate reads them.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("user", login[0])
                    .putString("hashed_password", login[1]).putInt("login_type", Integer.parseInt(login[2])).commit();
            super.onCreate();
        }
    }

    /** Login type 1 keeps the password's MD5 hash. */
    public static class TypeOne extends SavedApp {
        @Override String[] saved() { return new String[] {"diver05", LicenseUtils.md5Hex("diver05"), "1"}; }
    }

    /** The account on the stub server, with the password's MD5 hash. */
    static void register(String name, String hash) {
        // The base URL comes from the com.galrelin.server system property. The parameters are
        // joined unescaped, so names must need no URL escaping.
        try (InputStream in = new URL(System.getProperty("com.galrelin.server") + "/mobile/registration/RegisterNew.php?personalId="
                + name + "&email=" + name + "@mail.example&password=" + hash + "&first_name=A&last_name=B").openStream()) {
            // Any reply that does not start with the creation text fails here.
            assertTrue(new String(in.readAllBytes()).startsWith("ok. account created"));
        } catch (java.io.IOException e) {
            // The IOException is wrapped as an AssertionError because onCreate, which calls this,
            // cannot throw a checked exception.
            throw new AssertionError(e);
        }
    }

    /**
     * Shared with SavedPadiLoginTest, so it checks only what both login types end in: a validated
     * cache, a logged-in comm and a Basic licence.
     */
    static void assertLoggedIn() throws Exception {
        // The start's requests went out on the app's own background threads before the test ran.
        assertTrue(await(() -> DiveLogGlobals.resourceCache).validated);
        assertTrue(BlueBuddyServerComm.getInstance().isLoggedIn());
        assertEquals(AccessLevel.Basic, BlueBuddyServerComm.getInstance().getLicenseType());
    }

    @Test
    @Config(application = TypeOne.class)
    public void savedLoginLogsInAtTheStart() throws Exception {
        assertLoggedIn();
        assertEquals("diver05", BlueBuddyServerComm.getInstance().getSessionToken());
    }
}
