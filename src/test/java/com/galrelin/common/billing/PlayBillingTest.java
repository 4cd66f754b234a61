package com.galrelin.common.billing;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.galrelin.common.billing.purchase.BillingService;
import com.galrelin.common.billing.purchase.PurchaseDatabase;
import com.galrelin.common.billing.purchase.PurchaseManager;
import com.galrelin.common.billing.purchase.PurchaseNotifier;
import com.galrelin.common.billing.util.Purchase;
import com.galrelin.common.billing.util.PurchaseVerifier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubbilling.PlayBilling;
import stubbilling.PlayBillingStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayBillingTest {
    private static final String NITROX = "dct_gp_suunto_nitrox_license_480";
    private static final String ADVANCED = "dct_gp_suunto_advanced_license_464";

    private Application app;
    private BillingService billing;

    @Before
    public void bindPlay() {
        app = RuntimeEnvironment.getApplication();
        PlayBilling.install(app);
        PlayBillingStandIn.addSku(NITROX, "$4.99", "Nitrox");
        billing = new BillingService();
        billing.initialize(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PurchaseManager store() {
        PurchaseManager store = new PurchaseManager(app);
        shadowOf(Looper.getMainLooper()).idle();
        return store;
    }

    @Test
    public void skuDetailsComeFromPlay() {
        assertEquals("$4.99", billing.querySkuDetails(NITROX).getPrice());
        assertNull(billing.querySkuDetails(ADVANCED));
    }

    @Test
    public void purchaseFlowComesBackUnpaid() {
        final List<Purchase> heard = new ArrayList<Purchase>();
        PurchaseListener listener = new PurchaseListener() {
            @Override
            public void onPurchaseUpdated(Purchase item) {
                heard.add(item);
            }

            @Override
            public void onPurchaseFailed(String productId, String message, int result) {
            }
        };
        PurchaseNotifier.addListener(listener);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertTrue(billing.launchPurchaseFlow(NITROX, "nx_license", 256, activity));
        Instrumentation.ActivityResult result = PlayBilling.answerBuyIntent(activity);

        assertEquals(Activity.RESULT_CANCELED, result.getResultCode());
        assertFalse(billing.handleActivityResult(256, result.getResultCode(), result.getResultData()));
        assertTrue(heard.isEmpty());
        assertEquals(0, store().getPurchases().size());
        PurchaseNotifier.removeListener(listener);
    }

    @Test
    public void purchaseWithoutPlaySignatureIsRefused() {
        String signature = "bm90IHNpZ25lZCBieSBQbGF5";
        String json = PlayBillingStandIn.recordPurchase(app.getPackageName(), NITROX, "nx_license", signature);

        assertFalse(PurchaseVerifier.verifyPurchase(json, signature));
        PurchaseManager store = store();
        assertEquals(0, store.getPurchases().size());
        assertFalse(store.isPurchased(NITROX));
    }

    @Test
    public void purchaseInLegacyHistoryIsFound() {
        File path = app.getDatabasePath("purchase.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY, productId TEXT, state INTEGER,"
                + " purchaseTime INTEGER, developerPayload TEXT)");
        ContentValues row = new ContentValues();
        row.put("productId", ADVANCED);
        row.put("state", 0);
        row.put("purchaseTime", 1500000000000L);
        row.put("developerPayload", PurchaseDatabase.createObfuscator(app).obfuscate("adv_license"));
        db.insert("history", null, row);
        db.close();

        PurchaseManager store = store();
        assertTrue(store.isPurchased("adv_license"));
        assertFalse(store.isPurchased("nx_license"));
        Purchase[] found = store.getPurchasesForProduct("adv_license");
        assertEquals(1, found.length);
        assertEquals(ADVANCED, found[0].getProductId());
        assertEquals(1500000000000L, found[0].getPurchaseTime());
    }
}
