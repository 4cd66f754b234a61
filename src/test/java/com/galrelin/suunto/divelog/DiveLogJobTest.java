/*
 * Base for tests that need a signed-in user. signIn drives the real settings screen against the
 * stub server, and storeLog puts a manual log into the shared logCache for the tests to open.
 */
package com.galrelin.suunto.divelog;

import android.app.Activity;
import android.preference.PreferenceFragment;

import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.log.DiveLogFactory;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.suunto.AppTestBase;


import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/** Dive-log jobs from the app's start: signing in as a user does, from settings. */
public abstract class DiveLogJobTest extends AppTestBase {

    /** Registers an account on the stub server, then signs in through settings' log-in screen. */
    protected static void signIn() throws Exception {
        registerAccount("diver1", "secret");
        Activity settings = openSettings();
        PreferenceFragment fragment = content(settings);
        // The click listener is called directly with the same preference, as a tap would; follow
        // then takes the log-in screen this started.
        fragment.findPreference("logs_login").getOnPreferenceClickListener().onPreferenceClick(fragment.findPreference("logs_login"));
        logIn(follow(settings), "diver1", "secret");
        // Returns only once DiveLogGlobals.resourceCache is set, so later steps never run before
        // that.
        await(() -> DiveLogGlobals.resourceCache);
    }

    /** Stores a manual log of the given length and depth in the local log store. */
    protected static DiveLogHeader storeLog(String name, float minutes, float depth) {
        DiveLogHeader log = DiveLogFactory.createHeader(3, RuntimeEnvironment.getApplication());
        log.getUserData().setSummary(name);
        // Minutes are turned into seconds: 40 gives 2400.
        log.getProfile().setTime(minutes * 60);
        log.getProfile().setDepth(depth);
        assertTrue(DiveLogGlobals.logCache.removeHeader(RuntimeEnvironment.getApplication(), log));
        return log;
    }
}
