package com.galrelin.suunto.divelog2;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ToggleButton;

import com.galrelin.common.billing.activities.PurchaseDetailsActivity;
import com.galrelin.common.divelog.DiveLogPrefs;
import com.galrelin.common.divelog.activities.DiveComputerSelectionSettingsActivity;
import com.galrelin.suunto.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dive-computer catalogue reached from settings, its lists served by the stub server. */
public class ComputerCatalogueTest extends AppTestBase {

    private Activity openFromSettings(String key) {
        PreferenceFragment fragment = content(openSettings());
        Intent intent = fragment.findPreference(key).getIntent();
        assertEquals(DiveComputerSelectionSettingsActivity.class.getName(), intent.getComponent().getClassName());
        Activity catalogue = Robolectric.buildActivity(DiveComputerSelectionSettingsActivity.class, intent).setup().get();
        settle();
        return catalogue;
    }

    @Test
    public void catalogueListsPurchaseScreenAndSimulationComputer() {
        backend.addManufacturer("7", "Reefmaker");
        backend.addComputer("501", "7", "Reef One", "dc_reef_one");
        backend.addComputer("x", "7", "Trainer", "x"); // gear id "x" is owned by everyone

        // manufacturers from the server; the companion app is absent: its market dialog, screen disabled
        Activity catalogue = openFromSettings("supported_computers");
        PreferenceScreen makers = ((PreferenceFragment) content(catalogue)).getPreferenceScreen();
        assertFalse(makers.isEnabled());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(1, makers.getPreferenceCount()); // "my computers" is hidden here
        Preference maker = makers.getPreference(0);
        assertEquals("Reefmaker", maker.getTitle().toString());
        ((PreferenceActivity) catalogue).onPreferenceStartFragment((PreferenceFragment) content(catalogue), maker);
        settle();
        ListFragment computers = (ListFragment) content(catalogue);
        assertEquals(2, computers.getListAdapter().getCount());
        computers.getListView().performItemClick(null, 0, 0);
        settle();
        Intent purchase = shadowOf(catalogue).getNextStartedActivity();
        assertEquals("dc_reef_one", purchase.getStringExtra("com.galrelin.common.billing.activities.PRODUCT_ID"));
        assertEquals("501", purchase.getStringExtra("com.galrelin.common.billing.activities.PRODUCT_PAYLOAD"));
        Activity details = Robolectric.buildActivity(PurchaseDetailsActivity.class, purchase).setup().get();
        settle();
        assertEquals(View.GONE, details.findViewById(com.galrelin.common.billing.R.id.button_select).getVisibility());

        // my computers from the server; the owned one is selected as the simulation computer
        catalogue = openFromSettings("computer");
        PreferenceScreen entries = ((PreferenceFragment) content(catalogue)).getPreferenceScreen();
        Preference mine = entries.getPreference(0);
        assertEquals(1, entries.getPreferenceCount());
        ((PreferenceActivity) catalogue).onPreferenceStartFragment((PreferenceFragment) content(catalogue), mine);
        settle();
        computers = (ListFragment) content(catalogue);
        assertEquals(1, computers.getListAdapter().getCount());
        computers.getListView().performItemClick(null, 0, 0);
        details = Robolectric.buildActivity(PurchaseDetailsActivity.class, shadowOf(catalogue).getNextStartedActivity()).setup().get();
        settle();
        ToggleButton select = details.findViewById(com.galrelin.common.billing.R.id.button_select);
        assertEquals(View.VISIBLE, select.getVisibility());
        select.performClick();
        assertEquals("Trainer", DiveLogPrefs.getSimulationComputerName(details));
    }
}
