package com.galrelin.suunto.divelog2;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import com.galrelin.common.bluebuddyapp.BlueBuddyServerComm;
import com.galrelin.common.bluebuddyapp.ServerLoginTest.Answer;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.license.LicenseUtils;
import com.galrelin.common.networking.AppResources;
import com.galrelin.common.networking.login.LoginActivity;
import com.galrelin.suunto.AppTestBase;
import com.galrelin.suunto.activities.SuuntoSettingsActivity;

import org.robolectric.Robolectric;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Dive-log jobs from the app's start: signing in as a user does, from settings. */
public abstract class DiveLogJobTest extends AppTestBase {

    /** Registers an account on the stub server, then signs in through settings' log-in screen. */
    protected static void signIn() throws InterruptedException {
        Answer<String> registered = new Answer<>();
        BlueBuddyServerComm.getInstance().registerAccount("diver1", LicenseUtils.md5Hex("secret"),
                "diver1@mail.example", "Ann", "Lee", registered);
        registered.await();
        Activity settings = Robolectric.buildActivity(SuuntoSettingsActivity.class).setup().get();
        settle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        fragment.findPreference("logs_login").getOnPreferenceClickListener().onPreferenceClick(fragment.findPreference("logs_login"));
        Intent intent = shadowOf(settings).getNextStartedActivity();
        Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(AppResources.ViewIds.edit_username)).setText("diver1");
        ((EditText) login.findViewById(AppResources.ViewIds.edit_password)).setText("secret");
        login.findViewById(AppResources.ViewIds.button_login).performClick();
        settle();
        assertNotNull("signed in", DiveLogGlobals.resourceCache);
    }
}
