/*
 * Drives the account screens end to end against the stub server that AppTestBase starts. The first
 * test registers an account through the server client and signs in from the main menu. It then
 * checks default shared preferences for the user, the password hash, login type 1 and a licence
 * cache that validates with that hash; signing out must drop the hash and end the server session.
 * The second test walks the login screen's register form, the password recovery dialog and the
 * PadiLoginActivity path, which stores login type 2. It ends on the licence purchase screen
 * showing the signed-in user. Each click that waits on a server reply is followed by pump.
 */
package com.galrelin.suunto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galrelin.common.billing.activities.PurchaseLicenseActivity;
import com.galrelin.common.bluebuddyapp.BlueBuddyServerComm;
import com.galrelin.common.divecomputertraining.R;
import com.galrelin.common.license.LicenseInfo;
import com.galrelin.common.license.LicenseUtils;
import com.galrelin.common.license.level.AccessLevel;
import com.galrelin.common.networking.AppResources;
import com.galrelin.common.networking.login.LoginActivity;
import com.galrelin.common.networking.login.PadiLoginActivity;
import com.galrelin.common.networking.login.RegisterAccountActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in and out from the main menu, and the login screen's register, recovery and PADI paths. */
public class AccountTest extends AppTestBase {

    /**
     * The id must name an EditText, or the cast throws.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void signInSavesBasicAccessAndSignOutForgetsIt() throws Exception {
        // The hash is made from the plain password with LicenseUtils.md5Hex; the app must store
        // exactly this value, never the password itself.
        String hash = LicenseUtils.md5Hex("secret1");
        registerAccount("diver01", "secret1");
        Activity main = main();
        // clickMenuItem answers true only when the item is present and handled, so a missing
        // sign-in entry fails here.
        assertTrue(shadowOf(main).clickMenuItem(R.id.mnu_account_signin));
        LoginActivity login = follow(main);
        logIn(login, "diver01", "secret1");
        // pump advances the looper clock so the login reply arrives and the login screen finishes.
        pump();
        assertTrue(login.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals("diver01", prefs.getString("user", null));
        assertEquals(hash, prefs.getString("hashed_password", null));
        assertEquals(1, prefs.getInt("login_type", 0));
        // The licence cache is checked with the same password hash; a cache written under another
        // hash would not validate. access 0 is expected together with the server client reporting
        // AccessLevel.Basic.
        LicenseInfo cached = LicenseUtils.validateLicense(hash, prefs.getString("com.galrelin.common.security.LicenseCache", null));
        assertTrue(cached.validated);
        assertEquals(0, cached.access);
        assertEquals(AccessLevel.Basic, BlueBuddyServerComm.getInstance().getLicenseType());

        assertTrue(shadowOf(main).clickMenuItem(R.id.mnu_account_signout));
        // Sign-out asks first; only the positive button goes on to clear the account.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle runs what is due now without moving the clock.
        settle();
        assertNull(prefs.getString("hashed_password", null));
        assertFalse(BlueBuddyServerComm.getInstance().isLoggedIn());
    }

    @Test
    public void loginScreenRegistersRecoversAndLogsInThroughPadi() {
        Activity main = main();
        shadowOf(main).clickMenuItem(R.id.mnu_account_signin);
        LoginActivity login = follow(main);

        login.findViewById(AppResources.ViewIds.button_register).performClick();
        RegisterAccountActivity register = follow(login);
        int[] fields = {AppResources.ViewIds.edit_username, AppResources.ViewIds.edit_password,
                AppResources.ViewIds.edit_password_confirm, AppResources.ViewIds.edit_email,
                AppResources.ViewIds.edit_firstname, AppResources.ViewIds.edit_lastname};
        String[] values = {"diver02", "secret2", "secret3", "bo@mail.example", "Bo", "Ray"};
        // Fields and values pair by index; the confirmation is set to a different password on
        // purpose so the form's mismatch toast comes first.
        for (int i = 0; i < fields.length; i++) type(register, fields[i], values[i]);
        ((CheckBox) register.findViewById(AppResources.ViewIds.chk_accept_tos)).setChecked(true);
        // On the register form, button_login is the submit button.
        register.findViewById(AppResources.ViewIds.button_login).performClick();
        assertEquals("The passwords do not match.", ShadowToast.getTextOfLatestToast());
        type(register, AppResources.ViewIds.edit_password_confirm, "secret2");
        register.findViewById(AppResources.ViewIds.button_login).performClick();
        // After the form passes its checks, a dialog has to be accepted before the registration
        // goes out and the form finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        assertTrue(register.isFinishing());
        // A finished registration leaves the new user name in preferences.
        assertEquals("diver02", PreferenceManager.getDefaultSharedPreferences(main).getString("user", null));

        login.findViewById(AppResources.ViewIds.button_forgot_password).performClick();
        AlertDialog recovery = ShadowAlertDialog.getLatestAlertDialog();
        // OK with an empty address must give a toast and send nothing; the same dialog is then
        // filled in and accepted again.
        recovery.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Enter your e-mail address.", ShadowToast.getTextOfLatestToast());
        ((EditText) recovery.findViewById(AppResources.ViewIds.edit_email)).setText("bo@mail.example");
        recovery.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        // The backend records each reset request, so a list holding only the second address shows
        // the empty try sent nothing.
        assertEquals("[bo@mail.example]", backend.passwordResets().toString());
        assertEquals("Password reset", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        login.findViewById(AppResources.ViewIds.button_padi).performClick();
        PadiLoginActivity padi = follow(login);
        // The user name is carried over into PadiLoginActivity, while its password field starts
        // empty.
        assertEquals("diver02", ((EditText) padi.findViewById(AppResources.ViewIds.edit_username)).getText().toString());
        // The first try has no password and must fail with the wrong-credentials toast once the
        // server answers.
        padi.findViewById(AppResources.ViewIds.button_login).performClick();
        pump();
        assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
        type(padi, AppResources.ViewIds.edit_password, "secret2");
        padi.findViewById(AppResources.ViewIds.button_login).performClick();
        pump();
        assertTrue(padi.isFinishing());
        // Login type 2 marks this path, against 1 for the normal login in the first test.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(main).getInt("login_type", 0));
        assertTrue(BlueBuddyServerComm.getInstance().isLoggedIn());
        shadowOf(main).clickMenuItem(R.id.mnu_account_signout);
        // The sign-out question names the user; it is left unanswered, so the session still holds
        // when the licence screen is opened.
        assertEquals("Sign out diver02?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        PreferenceFragment settings = content(openSettings());
        // The licence screen is started from the intent of the settings "license" preference
        // instead of by tapping it.
        Activity licence = Robolectric.buildActivity(PurchaseLicenseActivity.class, settings.findPreference("license").getIntent()).setup().get();
        pump();
        assertEquals("Signed in as: diver02", ((TextView) licence.findViewById(com.galrelin.common.billing.AppResources.Ids.txt_logged_in_as)).getText().toString());
    }
}
