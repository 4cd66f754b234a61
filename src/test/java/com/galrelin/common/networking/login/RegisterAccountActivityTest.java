package com.galrelin.common.networking.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.galrelin.common.networking.AppResources;
import com.galrelin.common.networking.ResultCallback;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterAccountActivityTest {

    @Test
    @SuppressWarnings("unchecked")
    public void registeringStoresTheUserAndPasswordHash() {
        final String[] sent = new String[2];
        RegisterAccountActivity.accountService = (AccountService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AccountService.class}, (proxy, method, args) -> {
                    sent[0] = (String) args[0];
                    sent[1] = (String) args[1];
                    ((ResultCallback<String>) args[5]).onResult("ok");
                    return true;
                });
        RegisterAccountActivity activity = Robolectric.buildActivity(RegisterAccountActivity.class).setup().get();
        String[][] fields = {{"edit_username", "diver01"}, {"edit_password", "secret1"}, {"edit_password_confirm", "secret1"},
                {"edit_email", "ann@example.com"}, {"edit_firstname", "Ann"}, {"edit_lastname", "Lee"}};
        int[] ids = {AppResources.ViewIds.edit_username, AppResources.ViewIds.edit_password, AppResources.ViewIds.edit_password_confirm,
                AppResources.ViewIds.edit_email, AppResources.ViewIds.edit_firstname, AppResources.ViewIds.edit_lastname};
        for (int i = 0; i < ids.length; i++) ((EditText) activity.findViewById(ids[i])).setText(fields[i][1]);
        ((CheckBox) activity.findViewById(AppResources.ViewIds.chk_accept_tos)).setChecked(true);

        activity.findViewById(AppResources.ViewIds.button_login).performClick();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Terms of service.\n", shadowOf(terms).getMessage().toString());
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String md5 = "e52d98c459819a11775936d8dfbb7929";
        assertEquals("diver01", sent[0]);
        assertEquals(md5, sent[1]);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("diver01", prefs.getString("user", null));
        assertEquals(md5, prefs.getString("hashed_password", null));
        assertEquals("Your account is ready.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
