/*
 * Shows the purchase screen for one product. onCreate reads the product id, payload, name, logo
 * and the beta, select and promo options from the launching Intent's extras, fills the layout, and
 * then loadPrice asks the static billing service for a price. updateButtons is the one place that
 * sets the text and visibility of the buy, login, select, expiration and promo views; it runs
 * after the price lookup and on every resume. The static fields are shared by all instances and
 * read each time they are used. The activity registers with PurchaseNotifier from onCreate until
 * onDestroy, and billing results come back through onActivityResult under request code 256.
 */
package com.galrelin.common.billing.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galrelin.common.billing.Billing;
import com.galrelin.common.billing.PurchaseListener;
import com.galrelin.common.billing.R;
import com.galrelin.common.billing.util.Purchase;
import com.galrelin.common.billing.util.SkuDetails;
import com.galrelin.common.billing.purchase.PurchaseNotifier;
import com.galrelin.common.networking.login.LoginActivity;
import com.galrelin.common.util.StreamUtil;

import java.text.SimpleDateFormat;

public class PurchaseDetailsActivity extends AppCompatActivity implements PurchaseListener {
    /**
     * Hooks that the host app sets, shared by every instance. A null authListener counts as logged
     * out in updateButtons. A null billingService means no price lookup, no purchase flow, and the
     * product is treated as not purchased.
     */
    public static Billing.BillingAuthListener authListener = null;
    public static Billing.BillingService billingService = null;
    public static SelectionListener selectionListener = null;
    public static Class<? extends LoginActivity> loginClass = LoginActivity.class;
    private String productId;
    private String productName;
    private String logoPackage;
    private int logoResId;
    private String payload;
    /**
     * Has three states that updateButtons reads: null means the lookup has not run or is pending
     * and shows "connecting"; empty means no details were found and the button is disabled; any
     * other value is shown in the enabled buy label.
     */
    private String price;
    private boolean showBetaWarning;
    private boolean selectStartChecked;
    private int promoTextResource;
    private int promoIconResource;
    private String promoLink;
    private Button buyButton;
    private Button loginButton;
    private TextView promoText;
    private ToggleButton selectToggle;
    private View loginWarningView;
    private TextView itemNameView;
    private ImageView logoView;
    private View.OnClickListener buyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (billingService != null) {
                // Request code 256 must match the check in onActivityResult, or the billing result
                // will not be forwarded.
                billingService.startPurchase(productId, payload, 256, PurchaseDetailsActivity.this);
            }
        }
    };
    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getBaseContext(), loginClass);
            startActivity(intent);
        }
    };
    private View.OnClickListener promoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A null or empty promo link makes the promo text clickable but inert.
            if (!StreamUtil.isEmpty(promoLink)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(promoLink));
                startActivity(intent);
            }
        }
    };

    /**
     * Runs the lookup synchronously. price changes only when both productId and billingService are
     * set; otherwise it keeps its previous value (null from onCreate, so "connecting" is shown). A
     * missing SkuDetails gives "", which means not available. updateButtons runs in every case.
     */
    private void loadPrice() {
        if (this.productId != null && billingService != null) {
            SkuDetails pd = billingService.getProductDetails(this.productId);
            if (pd != null) {
                this.price = pd.getPrice();
            } else {
                this.price = "";
            }
        }

        this.updateButtons();
    }

    /**
     * The login state is applied first and the purchase state may then override it. The visibility
     * codes are Android's View constants: 0 visible, 4 invisible (space kept), 8 gone. Example:
     * logged out and not purchased gives a visible login button and warning and a gone buy button,
     * but its label is still updated.
     */
    private void updateButtons() {
        if (authListener != null && authListener.isLoggedIn()) {
            this.loginButton.setVisibility(4);
            this.loginWarningView.setVisibility(4);
            this.buyButton.setVisibility(0);
        } else {
            this.loginButton.setVisibility(0);
            this.loginWarningView.setVisibility(0);
            this.buyButton.setVisibility(8);
        }

        // Ownership is checked against the product id and the payload together, so the same
        // product with another payload counts as not purchased.
        if (billingService != null && billingService.isPurchased(this.productId, this.payload)) {
            long expire = billingService.getExpirationTime(this.productId, this.payload);
            // The select toggle appears only for a purchased product and only when a
            // selectionListener exists; it starts hidden in onCreate.
            if (selectionListener != null) {
                this.selectToggle.setVisibility(0);
            }

            // An expiration of 0 is treated as a license that never expires. Buy and login are
            // hidden even when logged out.
            if (expire == 0L) {
                ((TextView) this.findViewById(R.id.txt_expiration)).setText(R.string.license_expires_never);
                this.buyButton.setVisibility(8);
                this.loginButton.setVisibility(4);
                this.loginWarningView.setVisibility(4);
            } else {
                ((TextView) this.findViewById(R.id.txt_expiration)).setText(String.format(this.getString(R.string.format_license_expires_when), new Object[]{SimpleDateFormat.getDateInstance(3).format(expire)}));
                // A license with an expiry date can be bought again. The date above uses the short
                // DateFormat style (3), and the price label follows the same three-state logic as
                // the unpurchased branch.
                if (!StreamUtil.isEmpty(this.price)) {
                    this.buyButton.setText(String.format(this.getString(R.string.format_license_buyfor), new Object[]{this.price}));
                    this.buyButton.setEnabled(true);
                } else if (this.price != null) {
                    this.buyButton.setText(R.string.license_buyfor_notavail);
                    this.buyButton.setEnabled(false);
                } else {
                    this.buyButton.setText(R.string.connection_text_connecting);
                    this.buyButton.setEnabled(false);
                }
            }
        } else {
            ((TextView) this.findViewById(R.id.txt_expiration)).setText(R.string.license_expires_buynow);
            this.selectToggle.setVisibility(8);
            if (!StreamUtil.isEmpty(this.price)) {
                this.buyButton.setText(String.format(this.getString(R.string.format_license_buyfor), new Object[]{this.price}));
                this.buyButton.setEnabled(true);
            } else if (this.price != null) {
                this.buyButton.setText(R.string.license_buyfor_notavail);
                this.buyButton.setEnabled(false);
            } else {
                this.buyButton.setText(R.string.connection_text_connecting);
                this.buyButton.setEnabled(false);
            }
        }

        // A resource id of 0 (the default when the extra is absent) hides the promo. The icon uses
        // relative (start-side) drawables, which exist only from API 17; on older devices, or with
        // no icon, any drawables are cleared.
        if (this.promoTextResource > 0) {
            this.promoText.setText(this.promoTextResource);
            this.promoText.setVisibility(0);
            this.promoText.setOnClickListener(this.promoClickListener);
            if (this.promoIconResource > 0 && Build.VERSION.SDK_INT >= 17) {
                this.promoText.setCompoundDrawablesRelativeWithIntrinsicBounds(this.promoIconResource, 0, 0, 0);
            } else {
                this.promoText.setCompoundDrawables(null, null, null, null);
            }
        } else {
            this.promoText.setVisibility(8);
        }

    }

    @Override
    public void onPurchaseUpdated(Purchase purchase) {
        // Closes the screen when an update reports state 0. The update is not filtered by product
        // or payload, so any purchase from the notifier can close it.
        int state = purchase.getPurchaseState();
        if (state == 0) {
            this.finish();
        }

    }

    @Override
    public void onPurchaseFailed(String sku, String payload, int errorCode) {
        // Only failures for this screen's payload are handled; with a null payload every failure
        // is ignored.
        if (this.payload != null && this.payload.equals(payload)) {
            // Code 0 disables buy and hides login. Any other code re-enables buy and shows login
            // only when an authListener exists and reports logged out.
            if (errorCode == 0) {
                this.buyButton.setEnabled(false);
                this.loginWarningView.setVisibility(4);
                this.loginButton.setVisibility(4);
            } else {
                this.buyButton.setEnabled(true);
                if (authListener != null && !authListener.isLoggedIn()) {
                    this.loginWarningView.setVisibility(0);
                    this.loginButton.setVisibility(0);
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 256 is the purchase flow started by the buy button. It goes only to the billing
        // service and skips super, so it is dropped when billingService is null.
        if (requestCode == 256) {
            if (billingService != null) {
                billingService.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PurchaseNotifier.addListener(this);
        // The launching Intent must carry extras, because containsKey is called on the Bundle
        // directly. Absent string extras stay null.
        Bundle extras = this.getIntent().getExtras();
        if (extras.containsKey("com.galrelin.common.billing.activities.PRODUCT_ID")) {
            this.productId = extras.getString("com.galrelin.common.billing.activities.PRODUCT_ID");
        }

        if (extras.containsKey("com.galrelin.common.billing.activities.PRODUCT_PAYLOAD")) {
            this.payload = extras.getString("com.galrelin.common.billing.activities.PRODUCT_PAYLOAD");
        }

        if (extras.containsKey("com.galrelin.common.billing.activities.PRODUCT_NAME")) {
            this.productName = extras.getString("com.galrelin.common.billing.activities.PRODUCT_NAME");
        }

        if (extras.containsKey("com.galrelin.common.billing.activities.PRODUCT_LOGO_RESOURCE_PACKAGE")) {
            this.logoPackage = extras.getString("com.galrelin.common.billing.activities.PRODUCT_LOGO_RESOURCE_PACKAGE");
        }

        if (extras.containsKey("com.galrelin.common.billing.activities.PRODUCT_LOGO_RESOURCE_ID")) {
            this.logoResId = extras.getInt("com.galrelin.common.billing.activities.PRODUCT_LOGO_RESOURCE_ID");
        }

        if (extras.containsKey("com.galrelin.common.billing.activities.SHOW_BETA_WARNING")) {
            this.showBetaWarning = extras.getBoolean("com.galrelin.common.billing.activities.SHOW_BETA_WARNING");
        }

        // Absent option extras fall back to off: not preselected, and no promo text or icon (0).
        if (extras.containsKey("com.galrelin.common.billing.activities.SELECT_START_CHECK_STATE")) {
            this.selectStartChecked = extras.getBoolean("com.galrelin.common.billing.activities.SELECT_START_CHECK_STATE");
        } else {
            this.selectStartChecked = false;
        }

        if (extras.containsKey("com.galrelin.common.billing.activities.PROMO_TEXT_RESOURCE")) {
            this.promoTextResource = extras.getInt("com.galrelin.common.billing.activities.PROMO_TEXT_RESOURCE");
        } else {
            this.promoTextResource = 0;
        }

        if (extras.containsKey("com.galrelin.common.billing.activities.PROMO_ICON_RESOURCE")) {
            this.promoIconResource = extras.getInt("com.galrelin.common.billing.activities.PROMO_ICON_RESOURCE");
        } else {
            this.promoIconResource = 0;
        }

        if (extras.containsKey("com.galrelin.common.billing.activities.PROMO_TEXT_LINK")) {
            this.promoLink = extras.getString("com.galrelin.common.billing.activities.PROMO_TEXT_LINK");
        }

        // The layout must be set before any findViewById call below.
        this.setContentView(R.layout.purchase_details);
        this.buyButton = (Button) this.findViewById(R.id.button_buy);
        this.buyButton.setOnClickListener(this.buyClickListener);
        this.loginButton = (Button) this.findViewById(R.id.button_login);
        this.loginButton.setOnClickListener(this.loginClickListener);
        if (loginClass == null) {
            this.loginButton.setVisibility(8);
        }

        this.selectToggle = (ToggleButton) this.findViewById(R.id.button_select);
        // A preselected item also disables the toggle, so it cannot be unchecked on this screen.
        this.selectToggle.setChecked(this.selectStartChecked);
        this.selectToggle.setEnabled(!this.selectStartChecked);
        this.selectToggle.setOnCheckedChangeListener(this.selectChangeListener);
        this.selectToggle.setVisibility(8);
        this.promoText = (TextView) this.findViewById(R.id.txt_promotext);
        this.loginWarningView = this.findViewById(R.id.txt_loginwarning);
        this.itemNameView = (TextView) this.findViewById(R.id.txt_item_name);
        this.logoView = (ImageView) this.findViewById(R.id.img_purchaseitem);
        if (this.showBetaWarning) {
            this.findViewById(R.id.txt_betanotice).setVisibility(0);
        } else {
            this.findViewById(R.id.txt_betanotice).setVisibility(8);
        }

        // The logo is set only for a positive id. With a package name, the drawable is loaded from
        // that installed app's resources; if the package is missing, the stack trace is printed
        // and the layout's default image remains.
        if (this.logoResId > 0) {
            if (this.logoPackage == null) {
                this.logoView.setImageResource(this.logoResId);
            } else {
                try {
                    // the logo lives in another installed package's resources
                    Resources re = this.getPackageManager().getResourcesForApplication(this.logoPackage);
                    Drawable db = re.getDrawable(this.logoResId);
                    this.logoView.setImageDrawable(db);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        if (this.productName != null) {
            this.itemNameView.setText(this.productName);
        }

        // Resetting to null shows "connecting" until loadPrice sets a value.
        this.price = null;
        this.loadPrice();
    }

    /**
     * Checking disables the toggle, so selection is one-way here. The listener gets the new state
     * with this screen's id, name and payload on every change, including unchecks while it is
     * still enabled.
     */
    private CompoundButton.OnCheckedChangeListener selectChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                buttonView.setEnabled(false);
            }

            if (PurchaseDetailsActivity.selectionListener != null) {
                PurchaseDetailsActivity.selectionListener.onSelectionChanged(isChecked, PurchaseDetailsActivity.this.productId, PurchaseDetailsActivity.this.productName, PurchaseDetailsActivity.this.payload);
            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addListener in onCreate, so purchase callbacks do not reach a destroyed
        // activity.
        PurchaseNotifier.removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the login and purchase state on return from other screens, such as the login
        // activity. The price is not reloaded here.
        this.updateButtons();
    }

    /**
     * Receives changes of the select toggle, which is shown only for purchased products.
     */
    public interface SelectionListener {
        void onSelectionChanged(boolean selected, String productId, String productName, String payload);
    }
}
