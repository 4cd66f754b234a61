/*
 * Runs the CSV and DL7 exporters on two made-up dives and reads back the file each one shares. A
 * share must end in a chooser intent whose inner send intent carries the exported file as its
 * stream; exported() follows that path and returns the file's text, which is compared record by
 * record. Billing is set to full access around each test.
 */
package com.galrelin.common.divelog.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;

import com.galrelin.common.billing.Billing;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.license.level.AccessLevel;
import com.galrelin.common.simulation.tank.TankInformation;
import com.galrelin.common.util.DateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LogExportTest {
    private Activity activity;
    /**
     * Set only by onCancelled, so assertTrue(succeeded) holds only when the exporter has called
     * that.
     */
    private boolean succeeded;

    private final ShareCallback callback = new ShareCallback() {
        public void onShared(String reason) { }
        public void onCancelled() { succeeded = true; }
        public void onFailed(String warning) { }
    };

    /**
     * A billing launcher that always reports the given level and builds a purchase intent naming
     * it.
     */
    private static Billing.BillingLauncher licence(final AccessLevel level) {
        return new Billing.BillingLauncher() {
            public AccessLevel getConfig() { return level; }
            public Intent createIntent(Context context, AccessLevel config) {
                return new Intent("purchase").putExtra("level", config.name());
            }
        };
    }

    /**
     * Each dive has profile points at 0, 60 and 100 seconds with one temperature per point, a
     * 120-second dive time, and one air tank with the given start and end pressures; the dive
     * number doubles as the day of the month.
     */
    private static DiveLogHeader dive(int number, String summary, float depth, float start, float end) {
        DiveLogUserData data = new DiveLogUserData();
        data.setDiveNumber(number);
        data.setSummary(summary);
        data.setDiveDate(new DateTime(2024, 5, number, 10, 30, 0));
        DiveLogProfile profile = new DiveLogProfile();
        profile.setPoints(Arrays.asList(new PointF(0, 0), new PointF(60, depth), new PointF(100, 5)));
        profile.setWaterTemperatures(Arrays.asList(20f, 18f, 19f));
        profile.setTime(120);
        profile.setDepth(depth);
        TankInformation tank = new TankInformation();
        tank.o2Fraction = 0.21f;
        tank.startPressure = start;
        tank.endPressure = end;
        profile.addTank(tank);
        DiveLogHeader header = new DiveLogHeader(DiveLogHeader.SyncState.Local);
        header.setUserData(data);
        header.setProfile(profile);
        return header;
    }

    private String exported(String expectedChooser) throws Exception {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The expected chooser title is looked up by the resource field's name through reflection
        // on R.string.
        assertEquals(activity.getString(R.string.class.getField(expectedChooser).getInt(null)),
                chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The path of the stream URI is read as a file and decoded as UTF-8.
        return new String(Files.readAllBytes(new File(stream.getPath()).toPath()), StandardCharsets.UTF_8);
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Write access to external storage is granted up front.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DiveLogGlobals.billingClient = licence(AccessLevel.Full);
    }

    @After
    public void tearDown() {
        // The billing static is cleared so no later test sees this launcher.
        DiveLogGlobals.billingClient = null;
    }

    private DiveLogHeader[] twoDives() {
        return new DiveLogHeader[] { dive(1, "Reef", 10.5f, 200, 50), dive(2, "Wreck", 18f, 210, 90) };
    }

    @Test
    public void csvExportHasOneBlockPerDive() throws Exception {
        CsvExporter exporter = new CsvExporter();
        exporter.setContext(activity);
        exporter.setCallback(callback);
        exporter.share(twoDives());

        assertTrue(succeeded);
        // Records end in \r, and -- separates the header and each dive block and also ends the
        // file; pressure shows only on the first row (start, 200) and on the added row at the
        // 120-second dive time (end, 50), which repeats the last temperature.
        assertEquals("Time (seconds),Depth (meters),Temperature (celsius),Pressure (bars)\r"
                + "--\r0,0.0,20.0,200.0\r60,10.5,18.0,N/A\r100,5.0,19.0,N/A\r120,0.0,19.0,50.0\r"
                + "--\r0,0.0,20.0,210.0\r60,18.0,18.0,N/A\r100,5.0,19.0,N/A\r120,0.0,19.0,90.0\r--\r",
                exported("share_csv_chooser"));
    }

    @Test
    public void dl7ExportHasHeaderProfileAndSummaryPerDive() throws Exception {
        Dl7Exporter exporter = new Dl7Exporter();
        exporter.setContext(activity);
        exporter.setCallback(callback);
        exporter.share(twoDives());

        assertTrue(succeeded);
        String[] records = exported("share_dl7_chooser").split("\r");
        assertTrue(records[0].startsWith("FSH|^~\\&{}|DNDPa10^^|ZXU|"));
        assertEquals("ZRH|^~\\&{}|||MSWG|ThM|C|bar|L|", records[1]);
        assertTrue(records[2].startsWith("ZAR{"));
        // The dive header holds the dive number, a timestamp down to the second, and the maximum
        // depth with three decimals.
        assertEquals("ZDH|1|0|M|V|20240601103000||10.500|PO2||0|", records[3]);
        assertEquals("ZDP{", records[4]);
        // Profile rows give time in minutes, so 60 s is 1.000 and 100 s is 1.667; the pressure
        // column is filled only on the first and last rows.
        assertEquals("|0.000|0.000|1|||||20.000||200.000|", records[5]);
        assertEquals("|1.000|10.500||||||18.000|||", records[6]);
        assertEquals("|1.667|5.000||||||19.000|||", records[7]);
        assertEquals("|2.000|0.000||||||19.000||50.000|", records[8]);
        assertEquals("ZDP}", records[9]);
        // The closing record's 150.000 is the pressure used, 200 minus 50; dive 2 gives 210 minus
        // 90, 120.000.
        assertEquals("ZDT|1|0|120.000|1|120.000|150.000|", records[10]);
        assertEquals("ZDH|2|0|M|V|20240602103000||18.000|PO2||0|", records[11]);
        // Dive 2's closing record is record 18: its header at 11, then the profile opener, four
        // points and the closer come between.
        assertEquals("ZDT|2|0|120.000|1|120.000|120.000|", records[18]);
    }
}
