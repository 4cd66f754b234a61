/*
 * Drives the settings screen the way a user would, through Robolectric: it reads preference
 * summaries, taps rows, and follows the intents those taps start into the licence purchase screen
 * and the dive computer selection screens. Local helpers find the preference fragment in the
 * content container, click a preference at its row in the settings list, and collect the titles of
 * a screen. Inherited members sign in, seed the server catalogue, open screens and run pending
 * work between steps.
 */
package com.galrelin.suunto;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.ListFragment;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrelin.common.billing.AppResources;
import com.galrelin.common.billing.activities.PurchaseLicenseActivity;
import com.galrelin.common.divelog.activities.DiveComputerSelectionSettingsActivity;
import com.galrelin.common.libcomputer.ComputerInfo;
import com.galrelin.common.license.level.AccessLevel;
import com.galrelin.suunto.license.LicenseManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import stubbilling.PlayBilling;
import stubbilling.PlayBillingStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen the main menu opens: summaries, the licence screen and the computer catalogue. */
public class SettingsTest extends AppTestBase {

    /**
     * Returns the fragment in the activity's content container, cast to a preference fragment.
     */
    private static PreferenceFragment shown(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference as the user does, on its row of the settings list; returns what it started. */
    private static Intent tap(Activity activity, String key) {
        // Finds the row by comparing identity with findPreference and clicks it. The position
        // passed adds the list's header count, as a real ListView click would. If no row matches,
        // nothing is clicked.
        PreferenceScreen screen = shown(activity).getPreferenceScreen();
        ListView list = shown(activity).getView().findViewById(android.R.id.list);
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == screen.findPreference(key)) {
                screen.onItemClick(list, null, i + list.getHeaderViewsCount(), i);
            }
        }
        // Returns the intent of the next activity that was started. A preference that only opens a
        // dialog, such as units, starts none, and its callers ignore the result.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static List<String> titles(PreferenceScreen screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            // String.valueOf turns a missing title into "null" instead of throwing.
            titles.add(String.valueOf(screen.getPreference(i).getTitle()));
        }
        return titles;
    }

    @Test
    public void licenceScreenShowsBasicAndAPurchaseAttemptComesBackUnpaid() throws Exception {
        signIn("diver07", "secret7");
        PlayBillingStandIn.addSku("dct_gp_suunto_advanced_license_464", "$9.99", "Advanced");

        Activity settings = openSettings();
        PreferenceScreen screen = shown(settings).getPreferenceScreen();
        // The starting summaries: imperial units, moderate conservatism and a Basic licence.
        assertEquals("Imperial (ft, °F, psi)", screen.findPreference("user_units").getSummary());
        assertEquals("Moderate", screen.findPreference("user_conservatism").getSummary());
        assertEquals("Basic", screen.findPreference("license").getSummary());
        tap(settings, "user_units");
        // Picks the first entry of the units list. The summary checked afterwards shows that entry
        // is metric.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // the list posts its dismiss to a window Robolectric never attaches
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Runs the posted work so the units summary is updated before it is read.
        settle();
        assertEquals("Metric (m, °C, bar)", screen.findPreference("user_units").getSummary());

        Intent intent = tap(settings, "license");
        // Robolectric does not launch the started activity, so the purchase screen is built from
        // the captured intent.
        PurchaseLicenseActivity licence = Robolectric.buildActivity(PurchaseLicenseActivity.class, intent).setup().get();
        pump();
        TextView level = licence.findViewById(AppResources.Ids.txt_current_license);
        assertEquals("License: Basic", level.getText().toString());
        TextView buy = licence.findViewById(AppResources.Ids.button_buy_advanced);
        // The button text joins the price registered for the SKU, so "$9.99" here proves the price
        // came from billing.
        assertEquals("Buy Advanced for $9.99", buy.getText().toString());
        assertEquals(View.VISIBLE, buy.getVisibility());

        buy.performClick();
        Instrumentation.ActivityResult result = PlayBilling.answerBuyIntent(licence);
        pump();
        assertEquals(Activity.RESULT_CANCELED, result.getResultCode());
        assertEquals(AccessLevel.Basic, LicenseManager.createIntentFactory().getConfig());
        assertEquals("License: Basic", level.getText().toString());
    }

    @Test
    public void computerItemsOpenTheCatalogueFromTheServer() {
        // Two manufacturers, with one computer under manufacturer 7, so the catalogue later lists
        // both makers and 7 holds exactly one entry.
        backend.addManufacturer("7", "Deepline");
        backend.addManufacturer("8", "Coralix");
        backend.addComputer("71", "7", "Deep One", "dct_gp_deep_one", "");
        Activity settings = openSettings();
        ActivityController<DiveComputerSelectionSettingsActivity> mineScreen =
                Robolectric.buildActivity(DiveComputerSelectionSettingsActivity.class, tap(settings, "computer")).setup();
        pump();
        assertEquals("[My dive computers]", titles(shown(mineScreen.get()).getPreferenceScreen()).toString());
        // The content container's children are counted before the activity is recreated, so
        // recreation is checked for adding no extra views.
        int shownViews = ((ViewGroup) mineScreen.get().findViewById(android.R.id.content)).getChildCount();
        // Turned: the restored list alone, as it was, still disabled without the companion app.
        Activity mine = mineScreen.recreate().get();
        pump();
        assertEquals(shownViews, ((ViewGroup) mine.findViewById(android.R.id.content)).getChildCount());
        assertEquals("[My dive computers]", titles(shown(mine).getPreferenceScreen()).toString());
        // Without the companion package installed, the restored list stays disabled.
        assertFalse(shown(mine).getPreferenceScreen().isEnabled());

        // The catalogue can be browsed once the companion app is on the device.
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.galrelin.idivecomputer";
        companion.applicationInfo = new ApplicationInfo();
        companion.applicationInfo.packageName = companion.packageName;
        // Installs a package with the companion's name through the shadow package manager, which
        // lets the catalogue be browsed.
        shadowOf(settings.getPackageManager()).installPackage(companion);
        Activity catalogue = Robolectric.buildActivity(DiveComputerSelectionSettingsActivity.class, tap(settings, "supported_computers")).setup().get();
        pump();
        // Manufacturers appear in the order the backend added them.
        assertEquals("[Deepline, Coralix]", titles(shown(catalogue).getPreferenceScreen()).toString());
        // No intent is used here: tapping manufacturer 7 replaces the content of the same activity
        // with a list fragment of its computers.
        tap(catalogue, "7");
        pump();
        ListFragment computers = content(catalogue);
        assertEquals(1, computers.getListAdapter().getCount());
        // The single row is a ComputerInfo whose gearName comes from the backend entry.
        assertEquals("Deep One", ((ComputerInfo) computers.getListAdapter().getItem(0)).gearName);
    }
}
