package com.galrelin.suunto;

import android.app.Application;
import android.content.Intent;

import com.galrelin.common.billing.Billing;
import com.galrelin.common.divelog.DiveLogGlobals;
import com.galrelin.common.license.level.AccessLevel;
import com.galrelin.suunto.license.LicenseManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubbilling.PlayBillingStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The licence gates the dive-log screens ask through DiveLogGlobals.billingClient. A purchase the
 * test records on the billing stand-in carries no signature made with Play's key, so the app's
 * purchase check refuses it and the level stays Basic (a year of Full from the purchase history:
 * LegacyLicenceTest).
 */
public class LicenceGateTest extends AppTestBase {
    /**
     * One product id is used both for the recorded purchase and for the isPurchased query.
     */
    private static final String ADVANCED = "dct_gp_suunto_advanced_license_464";

    @Test
    public void basicRefusesFullAndARecordedPurchaseWithoutPlaysSignatureChangesNothing() {
        Billing.BillingLauncher gate = DiveLogGlobals.billingClient;
        assertEquals(AccessLevel.Basic, gate.getConfig());
        assertFalse(LicenseManager.hasLicense(AccessLevel.Full));
        assertTrue(LicenseManager.hasLicense(AccessLevel.Basic));
        // The offer intent's payload extra must hold the same payload that the purchase below is
        // recorded with.
        Intent offer = gate.createIntent(RuntimeEnvironment.getApplication(), AccessLevel.Full);
        assertEquals("adv_license", offer.getStringExtra("com.galrelin.common.billing.activities.PRODUCT_PAYLOAD_ADVANCED_LICENSE"));

        Application app = RuntimeEnvironment.getApplication();
        // The last argument is the purchase signature; per the class comment it is not made with
        // Play's key.
        PlayBillingStandIn.recordPurchase(app.getPackageName(), ADVANCED, "adv_license", "bm90IHNpZ25lZCBieSBQbGF5");
        settle();
        // Play is bound and lists the purchase; the app's check of Play's signature drops it.
        assertEquals(0, LicenseManager.store.getPurchases().size());
        assertFalse(LicenseManager.hasLicense(AccessLevel.Full));
        assertEquals(AccessLevel.Basic, gate.getConfig());
        assertFalse(DiveLogGlobals.billingListener.isPurchased(ADVANCED, "adv_license"));
        // An expiry of 0 means no Full licence is held.
        assertEquals(0, LicenseManager.getLicenseExpiry(AccessLevel.Full));
    }
}
