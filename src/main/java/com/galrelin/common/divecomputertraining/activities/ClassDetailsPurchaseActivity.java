/*
 * Shows one class's title and icon and, depending on login and enrollment state, either a login
 * prompt or a buy, renew or redeem button. onResume asks the server for the store item id;
 * skuCallback then looks up store details and any existing purchase for the class and calls
 * refreshButtons. The buy button either starts the store purchase flow, with the completed
 * purchase later sent to the server by the shared PurchaseObserver, or re-sends an existing
 * purchase itself. purchaseCallback handles the server's verdict for both paths. The activity
 * receives purchase events through PurchaseNotifier from onCreate until onDestroy.
 */
package com.galrelin.common.divecomputertraining.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrelin.common.billing.BillingResult;
import com.galrelin.common.billing.PurchaseListener;
import com.galrelin.common.billing.util.Purchase;
import com.galrelin.common.billing.util.SkuDetails;
import com.galrelin.common.billing.purchase.PurchaseNotifier;
import com.galrelin.common.divecomputertraining.DctClassSectionContent;
import com.galrelin.common.divecomputertraining.DctServerCommunicator;
import com.galrelin.common.divecomputertraining.R;
import com.galrelin.common.divecomputertraining.purchase.BillingSetup;
import com.galrelin.common.license.LicenseUtils;
import com.galrelin.common.networking.LoadingDialog;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.networking.login.LoginActivity;

/**
 * Activity for retrieving details about an individual class.
 */
public class ClassDetailsPurchaseActivity extends ClassSectionActivity
        implements PurchaseListener {
    /**
     * Store item id returned by the server in skuCallback; it is null until that callback runs.
     */
    private String sku;
    /**
     * Store price details for sku. These are null until skuCallback runs, and stay null when the
     * billing service returns none.
     */
    private SkuDetails skuDetails;
    /**
     * First existing store purchase for this class, or the one delivered to onPurchaseUpdated;
     * when set, the buy button redeems it instead of buying again.
     */
    private Purchase purchase;

    private Button buyButton;
    private Button loginButton;
    private TextView expirationText;
    private View loginWarning;

    /**
     * Chooses between redeeming a purchase the device already holds and launching a new store
     * purchase.
     */
    private View.OnClickListener buyClickListener = new View.OnClickListener() {
        public void onClick(View p1) {
            if(purchase != null) {
                // An existing purchase is sent straight to the server for verification, and the
                // answer arrives in purchaseCallback.
                DctServerCommunicator.getInstance().beginRemoteBillingVerify(
                        purchase.getOriginalJson(), purchase.getSignature(),
                        purchase.getSku(),
                        LicenseUtils.getDeviceId2(ClassDetailsPurchaseActivity.this),
                        purchaseCallback
                );

                LoadingDialog.show(ClassDetailsPurchaseActivity.this);

                // Disabled so the same purchase is not submitted twice while the loading dialog is
                // up; refreshButtons and onPurchaseFailed enable it again.
                buyButton.setEnabled(false);
            }
            else {
                // Registering the SKU lets PurchaseObserver forward the completed purchase for
                // verification. The class id goes in as the developer payload, which
                // onPurchaseUpdated and onPurchaseFailed compare to pick out this class's events.
                // 256 is the request code that onActivityResult forwards to the billing service.
                BillingSetup.purchaseObserver.addSku(sku);
                BillingSetup.billingService.launchPurchaseFlow(sku, dctClass.classId,
                        256, ClassDetailsPurchaseActivity.this);

                shouldFinish = false;
            }
        }
    };
    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        public void onClick(View p1) {
            // The class and section content are passed along so the login screen has them to work
            // with; request code 0 is not 256, so its result goes to the superclass.
            Intent loginIntent = new Intent(getBaseContext(), LoginActivity.class);
            loginIntent.putExtra("com.galrelin.common.divecomputertraining.Class", dctClass);
            loginIntent.putExtra("com.galrelin.common.divecomputertraining.ClassContents", sectionContent);

            startActivityForResult(loginIntent, 0);

            shouldFinish = false;
        }
    };

    /**
     * Receives the store item id from the server's getAppStoreItem request made in onResume.
     */
    private ResultCallback<String> skuCallback = new ResultCallback<String>() {
        @Override
        public void onResult(String result) {
            sku = result;

            // Details are queried and existing purchases fetched before the null check, so
            // purchase is still set when the store has no details; buttons are refreshed only when
            // details exist.
            skuDetails = BillingSetup.billingService.querySkuDetails(sku);

            Purchase foundPurchases[] = BillingSetup.inventoryHelper.getPurchasesForProduct(dctClass.classId);

            if(foundPurchases != null && foundPurchases.length > 0)
                purchase = foundPurchases[0];

            if(skuDetails == null) {
                onError(getString(R.string.error_billing_googleplaynull));
                return; //skuDetails not initialized
            }

            refreshButtons();
        }

        @Override
        public void onError(String error) {
            // Shows the generic unavailable message with the specific error on a second line,
            // centred so it is not missed.
            Toast toast = Toast.makeText(ClassDetailsPurchaseActivity.this,
                    getString(R.string.error_billing_skuunavaialable) + "\n" + error,
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    };

    /**
     * Receives the server's verification result for both the redeem path and, through
     * PurchaseObserver's verify callback set in onResume, for new store purchases.
     */
    private ResultCallback<BillingResult> purchaseCallback = new ResultCallback<BillingResult>() {
        @Override
        public void onResult(BillingResult result) {
            Log.d("ClassPurchaseActivity", "Purchase verified by server." + result);
            Log.d("ClassPurchaseActivity", "  R = " + result.toString()); //DEBUG

            LoadingDialog.dismissDialog();

            if(result == BillingResult.OK) {
                //Server has acknowledged purchase. Consume the original Google purchase.
                if(purchase != null && !BillingSetup.billingService.consumePurchase(purchase)) {
                    Log.w("ClassPurchaseActivity", "Failed to consume purchase (token="
                            + purchase.getToken() + ")");
                }

                //Load the section on a later pass of the message queue.
                Handler h = new Handler();
                // Posting defers loadSection until this callback has returned, so the section is
                // loaded from a fresh pass of the message loop.
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        loadSection(dctClass.currentModuleId, dctClass.currentSectionId);

                        shouldFinish = true;
                    }
                });
            }
            else {
                // A non-OK result goes through onError, so the dialog is dismissed and the reason
                // shown in one place.
                onError("Server rejected purchase: " + result.toString());
            }
        }

        @Override
        public void onError(String result) {
            LoadingDialog.dismissDialog();

            Toast.makeText(ClassDetailsPurchaseActivity.this,
                    result, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Sets button visibility and text from login state, enrollment status, dctClass.purchased,
     * purchase and skuDetails. Not logged in shows only the login controls. Logged in with renewal
     * required, or not yet purchased, picks redeem when a purchase exists, a price label when
     * details exist, and otherwise a disabled not-available label. A purchased class shows the
     * expiry text with no buy button.
     */
    private void refreshButtons() {
        // A missing communicator instance is treated the same as being logged out.
        if(DctServerCommunicator.getInstance() == null
                || !DctServerCommunicator.getInstance().isLoggedIn()) {
            //not logged in
            loginButton.setVisibility(Button.VISIBLE);
            loginWarning.setVisibility(View.VISIBLE);

            buyButton.setVisibility(Button.GONE);
            expirationText.setVisibility(View.GONE);
        }
        else {
            //purchase logic:
            loginButton.setVisibility(Button.INVISIBLE);
            loginWarning.setVisibility(View.INVISIBLE);

            expirationText.setVisibility(TextView.VISIBLE);

            if(sectionContent.enrollmentStatus
                    == DctClassSectionContent.EnrollmentStatus.RENEW_REQ) {
                expirationText.setText(R.string.class_expires_renew);

                buyButton.setVisibility(Button.VISIBLE);

                if(purchase != null) {
                    buyButton.setText(String.format(
                            getString(R.string.class_format_redeem),
                            skuDetails.getPrice()
                    ));

                    buyButton.setEnabled(true);
                }
                else if(skuDetails != null) {
                    buyButton.setText(String.format(
                            getString(R.string.class_format_renewfor),
                            skuDetails.getPrice()
                    ));
                    buyButton.setEnabled(true);
                }
                else {
                    //Item not available from GooglePlay at this time.
                    buyButton.setText(R.string.class_buyfor_notavail);
                    buyButton.setEnabled(false);
                }
            }
            else {
                if(dctClass.purchased) {
                    expirationText.setText(R.string.class_format_expires_when);

                    // INVISIBLE rather than GONE, so the layout does not shift for purchased
                    // classes.
                    buyButton.setVisibility(Button.INVISIBLE);
                }
                else {
                    expirationText.setText(R.string.class_expires_buynow);

                    buyButton.setVisibility(Button.VISIBLE);

                    if(purchase != null) {
                        buyButton.setText(String.format(
                                getString(R.string.class_format_redeem),
                                skuDetails.getPrice()
                        ));
                        buyButton.setEnabled(true);
                    }
                    else if(skuDetails != null) {
                        buyButton.setText(String.format(
                                getString(R.string.class_format_buyfor),
                                skuDetails.getPrice()
                        ));
                        buyButton.setEnabled(true);
                    }
                    else {
                        //Item not available from GooglePlay at this time.
                        buyButton.setText(R.string.class_buyfor_notavail);
                        buyButton.setEnabled(false);
                    }
                }
            }
        }

    }

    /**
     * Reacts only to purchases whose developer payload equals this class id, the payload given
     * when the purchase flow was launched.
     */
    @Override
    public void onPurchaseUpdated(Purchase p) {
        if(!dctClass.classId.equals(p.getDeveloperPayload())) {
            //do nothing for other purchases
        }
        else if(p.getPurchaseState() == 0) {
            dctClass.purchased = true;
            purchase = p;

            Toast.makeText(ClassDetailsPurchaseActivity.this,
                    R.string.billing_purchaseapproved, Toast.LENGTH_LONG).show();
        }
        else {
            refreshButtons();
        }
    }

    /**
     * Events for other classes are ignored. Error code 0 keeps the button disabled and shows the
     * loading dialog with the login controls hidden. Any other code enables the button again and
     * shows the login prompt if the user is logged out.
     */
    @Override
    public void onPurchaseFailed(String productId, String payload, int errorCode) {
        if(!dctClass.classId.equals(payload)) {
            //ignore purchases not associated with this class
            return;
        }

        if(errorCode == 0) {
            buyButton.setEnabled(false);

            LoadingDialog.show(this);

            loginWarning.setVisibility(View.INVISIBLE);
            loginButton.setVisibility(View.INVISIBLE);
        } else {
            buyButton.setEnabled(true);

            if(!DctServerCommunicator.getInstance().isLoggedIn()) {
                loginWarning.setVisibility(View.VISIBLE);
                loginButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns true without calling the superclass, so no inherited menu items are added here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * This screen builds its content in onCreate and refreshButtons, so there is nothing extra to
     * prepare.
     */
    @Override
    protected boolean prepareContent() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        PurchaseNotifier.removeListener(this);
    }

    /**
     * Buttons are first drawn from the current state and redrawn when skuCallback returns. The
     * flag passed to getAppStoreItem is true when a renewal is required or the section is a RENEW
     * section.
     */
    @Override
    protected void onResume() {
        super.onResume();

        refreshButtons();

        shouldFinish = false;

        if(sectionContent.enrollmentStatus
                == DctClassSectionContent.EnrollmentStatus.RENEW_REQ
            || sectionContent.sectionType
                == DctClassSectionContent.SectionType.RENEW)
            DctServerCommunicator.getInstance().getAppStoreItem(dctClass.classId, true, skuCallback);
        else
            DctServerCommunicator.getInstance().getAppStoreItem(dctClass.classId, false, skuCallback);

        // Set on every resume, so the observer's verification results reach this activity's
        // callback.
        BillingSetup.purchaseObserver.setVerifyCallback(purchaseCallback);
    }

    @Override
    protected void onNavigate() {}

    @Override
    protected void onNavigationDismissed() {}

    /**
     * Only the purchase flow's request code 256 goes to the billing library; the login request (0)
     * and others go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 256) {
            //forward activity result to billing library
            BillingSetup.billingService.handleActivityResult(
                    requestCode, resultCode, data
            );
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Content sections reload the current section, and any other section type goes to module
        // 1, section 1.
        switch(sectionContent.sectionType) {
            case QUIZ:
            case TEST:
            case SPEC:
            case VIDEO:
                loadSection(dctClass.currentModuleId, dctClass.currentSectionId);
                break;
            default:
                loadSection(1, 1);
        }

        shouldFinish = true;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Registered before the views are looked up; onDestroy removes it.
        PurchaseNotifier.addListener(this);

        setContentView(R.layout.class_details);

        buyButton = (Button) findViewById(R.id.button_buy);
        buyButton.setOnClickListener(buyClickListener);

        loginButton = (Button) findViewById(R.id.button_login);
        loginButton.setOnClickListener(loginClickListener);

        loginWarning = findViewById(R.id.lbl_loginwarning);

        expirationText = (TextView) findViewById(R.id.lbl_expiration);

        // Title and heading both read manufacturer, a space, then class name.
        String className = dctClass.manufacturer + " " + dctClass.className;

        setTitle(className);

        TextView classTextView = (TextView) findViewById(R.id.lbl_class_name);
        classTextView.setText(className);

        // A downloaded bitmap icon takes priority; the bundled resource id is used only when there
        // is none.
        if(dctClass.icon == null) {
            ImageView imgView = (ImageView) findViewById(R.id.img_divecomputer);
            imgView.setImageResource(dctClass.iconResId);
        }
        else {
            ImageView imgView = (ImageView) findViewById(R.id.img_divecomputer);
            imgView.setImageBitmap(dctClass.icon);
        }
    }
}
