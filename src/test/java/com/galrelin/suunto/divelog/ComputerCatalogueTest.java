/*
 * Walks the dive-computer catalogue from settings, with manufacturers and computers served by the
 * stub backend, through to the purchase screen. It then checks that an owned computer becomes the
 * simulation computer and is drawn in a log's profile. openFromSettings starts the catalogue from
 * a preference's intent, and openMine follows the single "my computers" entry to its single
 * computer's purchase screen. The order of steps matters: the companion package is absent while
 * the catalogue opens, and is installed with its skin only before the log viewer opens.
 */
package com.galrelin.suunto.divelog;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galrelin.common.billing.activities.PurchaseDetailsActivity;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.DiveLogPrefs;
import com.galrelin.common.divelog.activities.DiveComputerSelectionSettingsActivity;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.libcomputer.TestSkin;
import com.galrelin.divecomputertraining.suunto.R;
import com.galrelin.suunto.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dive-computer catalogue reached from settings, its lists served by the stub server, and the computer it chooses in a log's profile. */
public class ComputerCatalogueTest extends AppTestBase {

    private Activity openFromSettings(String key) {
        PreferenceFragment fragment = content(openSettings());
        // Only the intent's target is checked; the activity is built from this intent, since the
        // preference is never clicked.
        Intent intent = fragment.findPreference(key).getIntent();
        assertEquals(DiveComputerSelectionSettingsActivity.class.getName(), intent.getComponent().getClassName());
        Activity catalogue = Robolectric.buildActivity(DiveComputerSelectionSettingsActivity.class, intent).setup().get();
        settle();
        return catalogue;
    }

    /** Settings, my computers, the first one: its purchase screen's selection toggle. */
    private ToggleButton openMine() {
        Activity catalogue = openFromSettings("computer");
        PreferenceScreen entries = ((PreferenceFragment) content(catalogue)).getPreferenceScreen();
        Preference mine = entries.getPreference(0);
        // Exactly one entry, "my computers", so index 0 is it.
        assertEquals(1, entries.getPreferenceCount());
        ((PreferenceActivity) catalogue).onPreferenceStartFragment((PreferenceFragment) content(catalogue), mine);
        settle();
        ListFragment computers = (ListFragment) content(catalogue);
        assertEquals(1, computers.getListAdapter().getCount());
        computers.getListView().performItemClick(null, 0, 0);
        // The purchase screen is built from the intent that the list click started.
        Activity details = Robolectric.buildActivity(PurchaseDetailsActivity.class, shadowOf(catalogue).getNextStartedActivity()).setup().get();
        settle();
        return details.findViewById(com.galrelin.common.billing.R.id.button_select);
    }

    @Test
    public void catalogueListsPurchaseScreenAndSimulationComputer() throws Exception {
        backend.addManufacturer("7", "Reefmaker");
        // The last argument, reef, is the raw resource name that the package resources below
        // resolve.
        backend.addComputer("501", "7", "Reef One", "dc_reef_one", "");
        backend.addComputer("x", "7", "Trainer", "x", "reef"); // gear id "x" is owned by everyone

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
        // Both computers of the maker are listed; item 0 is Reef One.
        assertEquals(2, computers.getListAdapter().getCount());
        computers.getListView().performItemClick(null, 0, 0);
        settle();
        Intent purchase = shadowOf(catalogue).getNextStartedActivity();
        // The product id is the computer's own id; the payload is its server id.
        assertEquals("dc_reef_one", purchase.getStringExtra("com.galrelin.common.billing.activities.PRODUCT_ID"));
        assertEquals("501", purchase.getStringExtra("com.galrelin.common.billing.activities.PRODUCT_PAYLOAD"));
        Activity details = Robolectric.buildActivity(PurchaseDetailsActivity.class, purchase).setup().get();
        settle();
        // The select toggle is hidden for a computer that is not owned.
        assertEquals(View.GONE, details.findViewById(com.galrelin.common.billing.R.id.button_select).getVisibility());

        // my computers from the server; the owned one is selected as the simulation computer
        ToggleButton select = openMine();
        assertEquals(View.VISIBLE, select.getVisibility());
        assertFalse(select.isChecked());
        // The click sets "Trainer", the owned computer, as the simulation computer.
        select.performClick();
        assertEquals("Trainer", DiveLogPrefs.getSimulationComputerName(select.getContext()));
        // A second, freshly built purchase screen shows it checked, so the choice is kept in
        // preferences and not only in the first screen.
        assertTrue(openMine().isChecked());

        // with its skin in the companion app, a log's profile shows that computer, all 300 px of it
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.galrelin.idivecomputer";
        companion.applicationInfo = new ApplicationInfo();
        companion.applicationInfo.packageName = companion.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(companion);
        // A skin whose SurfMain screen has one tool at 150 250; its MARK appears in the final
        // assertion as a 40 by 40 bitmap at that point.
        byte[] skin = TestSkin.zip(TestSkin.screen("SurfMain", TestSkin.tool(2048, "150 250", TestSkin.MARK)));
        Resources own = RuntimeEnvironment.getApplication().getResources();
        ShadowPackageManager.resources.put(companion.packageName, new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                // Only the raw resource reef resolves, to id 1; any other name gives 0.
                return name.equals("reef") && type.equals("raw") ? 1 : 0;
            }

            @Override
            public InputStream openRawResource(int id) {
                // Any id gets the same skin bytes, as a new stream on each call.
                return new ByteArrayInputStream(skin);
            }
        });
        DiveLogHeader log = DiveLogJobTest.storeLog("Reef", 30, 12);
        log.getProfile().setPoints(Arrays.asList(new PointF(60, 12), new PointF(1500, 12)));
        // The header is removed from the log cache after its points were changed.
        DiveLogGlobals.logCache.removeHeader(RuntimeEnvironment.getApplication(), log);
        Activity viewer = openFirstLog().get();
        ((TabLayout) viewer.findViewById(R.id.tabs)).getTabAt(1).select();
        settle();
        TextView cursor = viewer.findViewById(R.id.lbl_ext1);
        // The lambda gives true once the cursor label has text and null until then.
        await(() -> cursor.getText().length() > 0 ? true : null);
        viewer.findViewById(R.id.btn_computer).performClick();
        Bitmap shown = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.img_data)).getDrawable()).getBitmap();
        assertEquals(300, shown.getWidth());
        assertEquals(300, shown.getHeight());
        // The shadow bitmap's description lists what was drawn on it, so the mark's position and
        // size can be checked.
        assertTrue(shadowOf(shown).getDescription().contains("Bitmap at (150,250) with height=40 and width=40"));
    }
}
