// Stand-in for the Google Play Store's in-app billing service (IInAppBillingService v3), which
// cannot run here. Runs and tests bind it in place of Play (see PlayBilling in src/test/java);
// the app's manifest does not name it, so the app never reaches it by itself.
// It answers unpaid: a purchase flow always comes back cancelled, and getPurchases lists only the
// purchases a test records with recordPurchase. SKU details come from the SKUs a run registers.
package stubbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayBillingStandIn extends Service {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PLAY_PACKAGE = "com.android.vending";

    static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
            DEVELOPER_ERROR = 5, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    private static final Map<String, JSONObject> skus = new LinkedHashMap<String, JSONObject>();
    private static final List<String[]> purchases = new ArrayList<String[]>();
    private static int orders;

    /** The intent the app binds (BillingConnection). */
    public static Intent bindIntent() {
        return new Intent(BIND_ACTION).setPackage(PLAY_PACKAGE);
    }

    /** Puts an in-app product on sale. */
    public static synchronized void addSku(String sku, String price, String title) {
        try {
            // Unlike Play's v3 service, whose SKU details also carry price_amount_micros and
            // price_currency_code, this JSON has only productId, type, price, title and
            // description.
            skus.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                    .put("price", price).put("title", title).put("description", title));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * For tests only: records a purchase of sku for packageName, as if it had been paid, with the
     * signature the test gives. Returns the purchase JSON.
     */
    public static synchronized String recordPurchase(String packageName, String sku, String payload,
            String signature) {
        orders++;
        try {
            String json = new JSONObject().put("orderId", "order." + orders)
                    .put("packageName", packageName).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", payload).put("purchaseToken", "token." + orders)
                    .toString();
            purchases.add(new String[] { packageName, sku, json, signature, "token." + orders });
            return json;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Forgets every product and purchase. */
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder(this);
    }

    /** Play's purchase screen: nobody pays here, so the flow ends as cancelled by the user. */
    public static class BuyActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Unlike Play, where a paid purchase returns RESULT_OK with INAPP_PURCHASE_DATA and
            // INAPP_DATA_SIGNATURE, this screen always cancels, so a purchase can only come from
            // recordPurchase.
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
            finish();
        }
    }

    static class Binder extends IInAppBillingService.Stub {
        private final Context context;

        Binder(Context context) {
            this.context = context;
        }

        private static Bundle response(int code) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", code);
            return b;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            if (apiVersion < 3) {
                return response(BILLING_UNAVAILABLE);
            }
            if (skusBundle == null || !skusBundle.containsKey("ITEM_ID_LIST")) {
                return response(DEVELOPER_ERROR);
            }
            ArrayList<String> details = new ArrayList<String>();
            synchronized (PlayBillingStandIn.class) {
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                    JSONObject o = skus.get(sku);
                    if (o != null && o.optString("type").equals(type)) {
                        details.add(o.toString());
                    }
                }
            }
            Bundle b = response(OK);
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            if (apiVersion < 3) {
                return response(BILLING_UNAVAILABLE);
            }
            synchronized (PlayBillingStandIn.class) {
                if (!skus.containsKey(sku)) {
                    return response(ITEM_UNAVAILABLE);
                }
                for (String[] p : purchases) {
                    if (p[0].equals(packageName) && p[1].equals(sku)) {
                        return response(ITEM_ALREADY_OWNED);
                    }
                }
            }
            Intent buy = new Intent(context, BuyActivity.class);
            Bundle b = response(OK);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return b;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            if (apiVersion < 3) {
                return response(BILLING_UNAVAILABLE);
            }
            ArrayList<String> items = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (PlayBillingStandIn.class) {
                for (String[] p : purchases) {
                    // Only "inapp" purchases are listed, so a "subs" query always comes back empty
                    // here, unlike Play, which also lists subscriptions.
                    if (p[0].equals(packageName) && "inapp".equals(type)) {
                        items.add(p[1]);
                        data.add(p[2]);
                        signatures.add(p[3]);
                    }
                }
            }
            // continuationToken is ignored and every match comes back in one bundle with no
            // INAPP_CONTINUATION_TOKEN, unlike Play, which splits long purchase lists into pages.
            Bundle b = response(OK);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return b;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (PlayBillingStandIn.class) {
                for (Iterator<String[]> it = purchases.iterator(); it.hasNext();) {
                    String[] p = it.next();
                    if (p[0].equals(packageName) && p[4].equals(purchaseToken)) {
                        it.remove();
                        return OK;
                    }
                }
            }
            return ITEM_NOT_OWNED;
        }
    }
}
