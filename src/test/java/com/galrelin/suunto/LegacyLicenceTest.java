/*
 * Checks that a purchase found in the old purchase.db history grants Full access for a year.
 * WithHistory replaces the application class for this one test through @Config. It writes the
 * database with one Advanced purchase row before calling super.onCreate, so the app finds the
 * history when it starts. The test then reads the resulting level from the billing client and
 * LicenseManager.
 */
package com.galrelin.suunto;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.galrelin.common.billing.purchase.PurchaseDatabase;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.license.level.AccessLevel;
import com.galrelin.suunto.license.LicenseManager;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Full for a year from a purchase: the app's purchase history (the legacy purchase.db an earlier
 * version of the app kept; its payloads obfuscated with this device's id) holds an Advanced
 * purchase made 30 days ago when the app starts.
 */
public class LegacyLicenceTest extends AppTestBase {
    /**
     * Thirty days in milliseconds before now; static so the app class and the expiry assertion use
     * the same instant.
     */
    static final long BOUGHT = System.currentTimeMillis() - 30L * 86400000L;

    public static class WithHistory extends SuuntoDiveComputersApplication {
        @Override
        public void onCreate() {
            File path = getDatabasePath("purchase.db");
            // The databases directory may not exist yet in a fresh sandbox, so it is created
            // before opening.
            path.getParentFile().mkdirs();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
            // Creates the table whose columns the row below fills.
            db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY, productId TEXT, state INTEGER,"
                    + " purchaseTime INTEGER, developerPayload TEXT)");
            ContentValues row = new ContentValues();
            row.put("productId", "dct_gp_suunto_advanced_license_464");
            row.put("state", 0);
            row.put("purchaseTime", BOUGHT);
            // The payload is encoded through PurchaseDatabase for this context, so it matches what
            // the app decodes on this device.
            row.put("developerPayload", PurchaseDatabase.createObfuscator(this).obfuscate("adv_license"));
            db.insert("history", null, row);
            db.close();
            // super.onCreate comes last because app startup reads the history; the row has to
            // exist before that.
            super.onCreate();
        }
    }

    @Test
    @Config(application = WithHistory.class)
    public void anAdvancedPurchaseGivesFullForAYear() {
        assertEquals(AccessLevel.Full, DiveLogGlobals.billingClient.getConfig());
        assertTrue(LicenseManager.hasLicense(AccessLevel.Full));
        // Full from this purchase does not include Nitrox.
        assertFalse(LicenseManager.hasLicense(AccessLevel.Nitrox));
        // The expiry must be the purchase time plus a fixed year length in milliseconds; exact
        // equality means it is worked out from purchaseTime, not from the current time.
        assertEquals(BOUGHT + 31556926000L, LicenseManager.getLicenseExpiry(AccessLevel.Full));
    }
}
