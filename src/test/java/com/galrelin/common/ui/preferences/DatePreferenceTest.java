/*
 * Hosts a DatePreference on a preference screen inside a running activity and drives its dialog.
 * The positive button must store the date set on the preference as ISO text under its key. The
 * negative button must remove the key entirely. InfoActivity only serves as a host with a fragment
 * manager.
 */
package com.galrelin.common.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.galrelin.common.ui.activities.InfoActivity;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatePreferenceTest {

    @Test
    public void pickedDateIsStoredAsIsoTextAndClearRemovesIt() {
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        // The fragment is committed with commitNow, so its PreferenceManager exists before
        // createPreferenceScreen is called on the next line.
        PreferenceFragment fragment = new PreferenceFragment() { };
        activity.getFragmentManager().beginTransaction().add(fragment, "prefs").commitNow();
        PreferenceScreen screen = fragment.getPreferenceManager().createPreferenceScreen(activity);
        fragment.setPreferenceScreen(screen);
        // The attribute set is empty, so the preference is built with its defaults; only the key
        // is set by hand.
        DatePreference preference = new DatePreference(activity, Robolectric.buildAttributeSet().build());
        preference.setKey("registration_date");
        screen.addPreference(preference);

        // Position 0 is the only preference on the screen, so this click opens its dialog.
        screen.onItemClick(null, null, 0, 0);
        AlertDialog dialog = (AlertDialog) preference.getDialog();
        // The date listener is called directly instead of driving a picker; Calendar months count
        // from zero, so JUNE (index 5) has to come out as month 06 in the stored text.
        preference.onDateChanged(null, 2015, Calendar.JUNE, 7);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets any work queued by the button click finish before the stored value is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2015-06-07", PreferenceManager.getDefaultSharedPreferences(activity).getString("registration_date", null));

        screen.onItemClick(null, null, 0, 0);
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("registration_date"));
    }
}
