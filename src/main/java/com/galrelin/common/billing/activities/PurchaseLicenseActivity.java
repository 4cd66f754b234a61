/*
 * Shows the license tiers a user can buy, their prices and the license currently held, and starts
 * or redeems in-app purchases. onCreate reads product IDs, payloads, a logo resource and a beta
 * flag from the launching intent's extras. It then binds the views, clears the cached prices and
 * calls loadPrices, which fills the prices from the static billing service and calls updateUi.
 * updateUi runs updateButtonState for each of the seven products, ranks what is owned into a main
 * level and a computer level, and sets the license, expiration and login texts. The static
 * billing, account and loginActivityClass fields are shared by all instances and are only read
 * here. The activity registers with PurchaseNotifier in onCreate, unregisters in onDestroy, and
 * gets purchase outcomes through onPurchaseUpdated and onPurchaseFailed.
 */
package com.galrelin.common.billing.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrelin.common.billing.AppResources;
import com.galrelin.common.billing.Billing;
import com.galrelin.common.billing.BillingResult;
import com.galrelin.common.billing.PurchaseListener;
import com.galrelin.common.billing.util.Purchase;
import com.galrelin.common.billing.util.SkuDetails;
import com.galrelin.common.billing.purchase.PurchaseNotifier;
import com.galrelin.common.networking.LoadingDialog;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.networking.login.LoginActivity;
import com.galrelin.common.util.StreamUtil;

import java.text.SimpleDateFormat;

/**
 * Handles display of licenses and purchasing.
 */
public class PurchaseLicenseActivity extends AppCompatActivity implements PurchaseListener
{

    /**
     * The IAP billing interface.
     */
    public static Billing.BillingService billing = null;

    /**
     * The class to navigate to when logging in is desired.
     */
    public static Class<? extends LoginActivity> loginActivityClass = LoginActivity.class;

    /**
     * The service to use for authentication.
     */
    public static Billing.BillingAuthListener account = null;

    /**
     * Product ID for the advanced license.
     *
     * Passed to the activity via extras if applicable.
     */
    private String advancedProductId;

    /**
     * The payload for checking purchases.
     *
     * Passed to the activity via extras if applicable.
     */
    private String advancedPayloadValue;

    /**
     * Product ID for the Nitrox license.
     *
     * Passed to the activity via extras if applicable.
     */
    private String nitroxProductId;

    /**
     * The payload for checking purchases.
     *
     * Passed to the activity via extras if applicable.
     */
    private String nitroxPayload;

    /**
     * Product ID for the tech license.
     *
     * Passed to the activity via extras if applicable.
     */
    private String techProductId;

    /**
     * The payload for checking purchases.
     *
     * Passed to the activity via extras if applicable.
     */
    private String techPayload;

    /**
     * Product ID for the advanced camera license.
     *
     * Passed to the activity via extras if applicable.
     */
    private String advCameraProductId;

    /**
     * The payload for checking purchases.
     *
     * Passed to the activity via extras if applicable.
     */
    private String advCameraPayload;

    /**
     * Product ID for the basic computer license.
     *
     * Passed to the activity via extras if applicable.
     */
    private String basicComputerProductId;

    /**
     * The payload for checking purchases.
     *
     * Passed to the activity via extras if applicable.
     */
    private String basicComputerPayload;

    /**
     * Product ID for the advanced computer license.
     *
     * Passed to the activity via extras if applicable.
     */
    private String advComputerProductId;

    /**
     * The payload for checking purchases.
     *
     * Passed to the activity via extras if applicable.
     */
    private String advComputerPayload;

    /**
     * Product ID for the Nitrox computer license.
     *
     * Passed to the activity via extras if applicable.
     */
    private String nitroxComputerProductId;

    /**
     * The payload for checking purchases.
     *
     * Passed to the activity via extras if applicable.
     */
    private String nitroxComputerPayload;

    /**
     * The ID of the resource for the main logo to show.
     *
     * Passed to the activity via extras if applicable.
     */
    private int logoResourceId =0;

    /**
     * Whether the beta warning should be displayed.
     *
     * Passed to the activity via extras if applicable.
     */
    private boolean showBetaWarning = false;

    /**
     * The "buy advanced" button.
     */
    private Button buyAdvancedButton;

    /**
     * The "buy nitrox" button.
     */
    private Button buyNitroxButton;

    /**
     * The price for the advanced upgrade.
     */
    private String advancedPrice;

    /**
     * The price for the Nitrox upgrade.
     */
    private String nitroxPrice;

    /**
     * The price for the tech upgrade.
     */
    private String techPrice;

    /**
     * The price for the advanced camera upgrade.
     */
    private String advCameraPrice;

    /**
     * The price for the basic computer linking feature.
     */
    private String basicComputerPrice;

    /**
     * The price for the advanced computer linking feature.
     */
    private String advComputerPrice;

    /**
     * The price for the Nitrox computer linking feature.
     */
    private String nitroxComputerPrice;

    /**
     * The "buy tech" button.
     */
    private Button buyTechButton;

    /**
     * The "Buy Adv Camera" button.
     */
    private Button buyAdvCameraButton;

    /**
     * The "Buy Basic Computer" button.
     */
    private Button buyBasicComputerButton;

    /**
     * The "Buy Adv Computer" button.
     */
    private Button buyAdvComputerButton;

    /**
     * The "Buy Nitrox Computer" button.
     */
    private Button buyNitroxComputerButton;

    /**
     * The "login" button.
     */
    private Button loginButton;

    /**
     * Shows the login warning.
     */
    private View loginWarningView;

    /**
     * The field for whom the product is logged in as.
     */
    private TextView loggedInAsView;

    /**
     * Displays the current license level.
     */
    private TextView currentLicenseView;

    /**
     * Displays the expiration.
     */
    private TextView expirationView;

    /**
     * Displays the main purchase item image.
     */
    private ImageView purchaseItemImage;

    /**
     * Updates a buy button and returns whether its license is owned.
     */
    private boolean updateButtonState(Button button, String price, int titleId, String productId, String payload)
    {

        // Stays false unless the billing service reports this product as purchased, so a missing
        // billing service always yields not owned.
        boolean owned = false;

        // A null payload means the product is not offered on this screen: the button is removed,
        // but ownership is still queried when both billing and a product ID exist, passing the
        // null payload through.
        if (payload == null)
        {
            button.setVisibility(View.GONE);
            if ( (billing != null) && (productId != null))
            {
                owned = billing.isPurchased(productId, payload);
            }
        }
        else
        {

            // With a payload the button is shown, and its label is picked in order of precedence:
            // redeem, priced, not available, connecting.
            button.setVisibility(View.VISIBLE);

            // Prepare the button title.
            String title = getString(titleId);

            // A stored purchase found under this payload takes precedence over any price;
            // buyListener then sends that purchase to queryPurchase instead of starting a new one.
            if ( (billing != null) && (billing.getPurchase(payload) != null))
            {
                button.setText(
                    String.format(getString(AppResources.Strings.format_license_buyfor_redeem), title));
                button.setEnabled(true);
            }
            else if ( !StreamUtil.isEmpty(price))
            {
                // A price that StreamUtil.isEmpty rejects as empty is inserted with the product
                // title into the buy format, e.g. the tech title and a price of 4.99 in local
                // currency.
                button.setText(
                    String.format(getString(AppResources.Strings.format_license_buyx_fory), title, price));
                button.setEnabled(true);
            }
            else if (price != null)
            {
                // Reached when the price is non-null but empty: the lookup finished without a
                // usable value, so the button is disabled with a not-available text.
                button.setText(AppResources.Strings.license_buyfor_notavail);
                button.setEnabled(false);
            }
            else
            {
                // A null price means loadPrices has not filled it (onCreate resets every price to
                // null first), so the button stays disabled with a connecting text.
                button.setText(AppResources.Strings.connection_text_connecting);
                button.setEnabled(false);
            }

            // Ownership is checked independently of the label, so a button can show a price or
            // redeem text and still report owned; updateUi may then hide it by license level.
            if ( (billing != null) && (billing.isPurchased(productId, payload)))
            {
                owned = true;
            }
        }

        return owned;

    }

    /**
     * Loads the prices from the IAP service and updates the buttons.
     */
    private void loadPrices()
    {
        if (billing != null)
        {

            if (advancedProductId != null)
            {
                // Each product is looked up only if its ID came in the extras; a null SkuDetails
                // leaves the price null, which updateButtonState shows as connecting.
                SkuDetails advancedPrices = billing.getProductDetails(advancedProductId);
                if (advancedPrices != null)
                {
                    advancedPrice = advancedPrices.getPrice();
                }
            }

            if (nitroxProductId != null)
            {
                SkuDetails nitroxPrices = billing.getProductDetails(nitroxProductId);
                if (nitroxPrices != null)
                {
                    nitroxPrice = nitroxPrices.getPrice();
                }
            }

            if (techProductId != null)
            {
                SkuDetails techPrices = billing.getProductDetails(techProductId);
                if (techPrices != null)
                {
                    techPrice = techPrices.getPrice();
                }
            }

            if (advCameraProductId != null)
            {
                SkuDetails advCameraPrices = billing.getProductDetails(advCameraProductId);
                if (advCameraPrices != null)
                {
                    advCameraPrice = advCameraPrices.getPrice();
                }
            }

            if (basicComputerProductId != null)
            {
                SkuDetails basicComputerPrices = billing.getProductDetails(basicComputerProductId);
                if (basicComputerPrices != null)
                {
                    basicComputerPrice = basicComputerPrices.getPrice();
                }
            }

            if (advComputerProductId != null)
            {
                SkuDetails advComputerPrices = billing.getProductDetails(advComputerProductId);
                if (advComputerPrices != null)
                {
                    advComputerPrice = advComputerPrices.getPrice();
                }
            }

            if (nitroxComputerProductId != null)
            {
                SkuDetails nitroxComputerPrices = billing.getProductDetails(nitroxComputerProductId);
                if (nitroxComputerPrices != null)
                {
                    nitroxComputerPrice = nitroxComputerPrices.getPrice();
                }
            }

            // Redraws once after all seven lookups so every button reflects the fetched prices
            // together; with no billing service this call is skipped.
            updateUi();

        }
    }

    /**
     * Updates the UI to match the current state.
     */
    private void updateUi()
    {
        // Each call both configures a button and returns ownership; the seven results feed the two
        // rankings below, and later steps may still hide the buttons set up here.
        boolean advancedOwned = updateButtonState(buyAdvancedButton, advancedPrice,
            AppResources.Strings.license_adv, advancedProductId, advancedPayloadValue);
        boolean nitroxOwned = updateButtonState(buyNitroxButton, nitroxPrice,
            AppResources.Strings.license_nitrox, nitroxProductId, nitroxPayload);
        boolean techOwned = updateButtonState(buyTechButton, techPrice,
            AppResources.Strings.license_tech, techProductId, techPayload);
        boolean advCameraOwned = updateButtonState(buyAdvCameraButton, advCameraPrice,
            AppResources.Strings.license_advcam, advCameraProductId, advCameraPayload);

        boolean basicComputerOwned = updateButtonState(buyBasicComputerButton, basicComputerPrice,
            AppResources.Strings.license_basiccomp, basicComputerProductId, basicComputerPayload);

        boolean advComputerOwned = updateButtonState(buyAdvComputerButton, advComputerPrice,
            AppResources.Strings.license_advcomp, advComputerProductId, advComputerPayload);

        boolean nitroxComputerOwned = updateButtonState(buyNitroxComputerButton, nitroxComputerPrice,
            AppResources.Strings.license_nitroxcomp, nitroxComputerProductId, nitroxComputerPayload);

        // Two separate rankings: licenseLevel for the advanced, nitrox and tech line (0 none up to
        // 3 tech) and computerLevel for the camera and computer line (0 none up to 4 nitrox
        // computer).
        int licenseLevel = 0;
        int computerLevel = 0;

        // When billing reports itself initialized, the premium branch below overrides both
        // rankings for the shown license and hides every buy button.
        boolean premiumLicense = billing.isInitialized();

        // The highest owned tier wins: owning both tech and advanced gives level 3, so only the
        // tech expiration is looked up later.
        if (techOwned)
        {
            licenseLevel = 3;
        }
        else if (nitroxOwned)
        {
            licenseLevel = 2;
        }
        else if (advancedOwned)
        {
            licenseLevel = 1;
        }

        // The same highest-wins rule applies to the computer line, where the advanced camera ranks
        // lowest at 1.
        if (nitroxComputerOwned)
        {
            computerLevel = 4;
        }
        else if (advComputerOwned)
        {
            computerLevel = 3;
        }
        else if (basicComputerOwned)
        {
            computerLevel = 2;
        }
        else if (advCameraOwned)
        {
            computerLevel = 1;
        }

        // Only offer logging in (and hide the buy buttons) when nobody is logged in.
        if ( (account != null) && account.isLoggedIn())
        {
            // INVISIBLE keeps the login views' layout space, unlike the GONE used for buy buttons.
            loginButton.setVisibility(View.INVISIBLE);
            loginWarningView.setVisibility(View.INVISIBLE);
        }
        else
        {
            loginButton.setVisibility(View.VISIBLE);
            loginWarningView.setVisibility(View.VISIBLE);
            // Logged out: all seven buy buttons are removed whatever updateButtonState set, so a
            // purchase can only start after logging in.
            buyAdvancedButton.setVisibility(View.GONE);
            buyNitroxButton.setVisibility(View.GONE);
            buyTechButton.setVisibility(View.GONE);
            buyAdvCameraButton.setVisibility(View.GONE);
            buyBasicComputerButton.setVisibility(View.GONE);
            buyAdvComputerButton.setVisibility(View.GONE);
            buyNitroxComputerButton.setVisibility(View.GONE);
        }

        String currentLicense;
        long expiration;

        if (premiumLicense)
        {
            // In the premium branch the value from getServerTime is what the expiration text
            // shows; zero is shown as never expiring.
            long exp = billing.getServerTime();
            currentLicense = getString(AppResources.Strings.license_level_premium);

            if (exp == 0)
            {
                expirationView.setText(AppResources.Strings.license_expires_never);
            }
            else
            {
                // The long is treated as milliseconds since the epoch and formatted in the default
                // locale's long date style before being inserted into the expiry format string.
                expirationView.setText(String.format(getString(AppResources.Strings.format_license_expires_when),
                    SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG)
                        .format(Long.valueOf(exp))));
            }
            // Premium removes all seven buy buttons, overriding the state set by updateButtonState
            // and the login check.
            buyAdvancedButton.setVisibility(View.GONE);
            buyNitroxButton.setVisibility(View.GONE);
            buyTechButton.setVisibility(View.GONE);
            buyAdvCameraButton.setVisibility(View.GONE);
            buyBasicComputerButton.setVisibility(View.GONE);
            buyAdvComputerButton.setVisibility(View.GONE);
            buyNitroxComputerButton.setVisibility(View.GONE);
        }
        else
        {
            // Starts at 0 so a level without a matching case shows never expiring.
            expiration = 0;
            // The main line takes precedence: owning a timed advanced license (level 1) and a
            // basic computer license (level 2) shows only the advanced level and its expiration.
            if (licenseLevel > 0)
            {
                switch (licenseLevel)
                {
                    // Each case reads the expiration for the owned tier's product and payload and
                    // picks its level name.
                    case 3:
                        expiration = billing.getExpirationTime(techProductId, techPayload);
                        currentLicense = getString(AppResources.Strings.license_level_tech);
                        break;
                    case 2:
                        expiration = billing.getExpirationTime(nitroxProductId, nitroxPayload);
                        currentLicense = getString(AppResources.Strings.license_level_nitrox);
                        break;
                    case 1:
                        expiration = billing.getExpirationTime(advancedProductId, advancedPayloadValue);
                        currentLicense = getString(AppResources.Strings.license_level_advanced);
                        break;
                    // Not reached while licenseLevel is 1 to 3 here; it keeps currentLicense
                    // definitely assigned, as Java requires before its use below.
                    default:
                        currentLicense = getString(AppResources.Strings.license_level_basic);
                }

                // An expiration of 0 counts as permanent and removes the three main-line buy
                // buttons; a nonzero expiration leaves them as updateButtonState set them.
                if (expiration == 0)
                {
                    expirationView.setText(AppResources.Strings.license_expires_never);
                    buyAdvancedButton.setVisibility(View.GONE);
                    buyNitroxButton.setVisibility(View.GONE);
                    buyTechButton.setVisibility(View.GONE);
                }
                else
                {
                    expirationView.setText(String.format(getString(AppResources.Strings.format_license_expires_when),
                        SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG)
                            .format(Long.valueOf(expiration))));
                }
            }
            else if (computerLevel > 0)
            {
                // Cases mirror computerLevel, from 4 for the nitrox computer down to 1 for the
                // advanced camera.
                switch (computerLevel)
                {
                    case 4:
                        expiration = billing.getExpirationTime(nitroxComputerProductId, nitroxComputerProductId);
                        currentLicense = getString(AppResources.Strings.license_level_nitroxcomp);
                        break;
                    case 3:
                        expiration = billing.getExpirationTime(advComputerProductId, advComputerProductId);
                        currentLicense = getString(AppResources.Strings.license_level_advcomp);
                        break;
                    case 2:
                        expiration = billing.getExpirationTime(basicComputerProductId, basicComputerPayload);
                        currentLicense = getString(AppResources.Strings.license_level_basiccomp);
                        break;
                    case 1:
                        expiration = billing.getExpirationTime(advCameraProductId, advCameraPayload);
                        currentLicense = getString(AppResources.Strings.license_level_advcam);
                        break;
                    default:
                        currentLicense = getString(AppResources.Strings.license_level_basic);
                }

                // A permanent computer-line license removes the four computer-line buttons and
                // leaves the main-line buttons as they were.
                if (expiration == 0)
                {
                    expirationView.setText(AppResources.Strings.license_expires_never);
                    buyAdvCameraButton.setVisibility(View.GONE);
                    buyBasicComputerButton.setVisibility(View.GONE);
                    buyAdvComputerButton.setVisibility(View.GONE);
                    buyNitroxComputerButton.setVisibility(View.GONE);
                }
                else
                {
                    expirationView.setText(String.format(getString(AppResources.Strings.format_license_expires_when),
                        SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG)
                            .format(Long.valueOf(expiration))));
                }
            }
            else{
                // Nothing owned and not premium: basic level with no expiry.
                currentLicense = getString(AppResources.Strings.license_level_basic);
                expirationView.setText(AppResources.Strings.license_expires_never);
            }
        }
        // The level name is passed as a format argument to getString, which inserts it into the
        // level format string.
        currentLicenseView.setText(getString(AppResources.Strings.format_license_level, currentLicense));

        // Show the user who they are logged in as.
        if (account != null)
        {
            // When logged in, the owner line shows the value returned by getSessionToken; logged
            // out or with no account service, it shows N/A.
            if ( account.isLoggedIn())
            {
                loggedInAsView.setText(getString(AppResources.Strings.format_license_owner,
                    account.getSessionToken()));
            }
            else
            {
                loggedInAsView.setText(getString(AppResources.Strings.format_license_owner,
                    "N/A"));
            }
        }
        else
        {
            loggedInAsView.setText(getString(AppResources.Strings.format_license_owner,
                "N/A"));
        }

    }

    /**
     * The listener for the buy buttons.
     */
    private View.OnClickListener buyListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // id stays null when billing is absent or the clicked view matches no buy button, and
            // then the click does nothing.
            String id = null;
            String payload = null;
            if (billing != null)
            {
                // Buttons are matched by identity against the fields bound in onCreate, so each
                // click picks one product ID and its payload.
                if (v == buyAdvancedButton)
                {
                    id = advancedProductId;
                    payload = advancedPayloadValue;
                }
                else if (v == buyNitroxButton)
                {
                    id = nitroxProductId;
                    payload = nitroxPayload;
                }
                else if (v == buyTechButton)
                {
                    id = techProductId;
                    payload = techPayload;
                }
                else if (v == buyAdvCameraButton)
                {
                    id = advCameraProductId;
                    payload = advCameraPayload;
                }
                else if (v == buyBasicComputerButton)
                {
                    id = basicComputerProductId;
                    payload = basicComputerPayload;
                }
                else if (v == buyAdvComputerButton)
                {
                    id = advComputerProductId;
                    payload = advComputerPayload;
                }
                else if (v == buyNitroxComputerButton)
                {
                    id = nitroxComputerProductId;
                    payload = nitroxComputerPayload;
                }

                if (id != null)
                {
                    // The purchase is looked up by payload, the same lookup updateButtonState uses
                    // to choose the redeem label.
                    Purchase purchase = billing.getPurchase(payload);
                    if (purchase != null)
                    {
                        // An existing purchase is redeemed by checking it with the server
                        // instead of buying again.
                        billing.queryPurchase(purchase, billingCallback);
                        // The loading dialog stays up until billingCallback dismisses it, on
                        // success or on error.
                        LoadingDialog.show(PurchaseLicenseActivity.this);
                    }
                    else
                    {
                        // 256 is the request code onActivityResult checks before forwarding the
                        // result to the billing service, so both values must change together.
                        billing.startPurchase(id, payload, 256, PurchaseLicenseActivity.this);
                    }
                }
            }
        }
    };

    /**
     * The listener for the login button.
     */
    private View.OnClickListener loginListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Opens whatever LoginActivity subclass loginActivityClass holds; on return, onResume
            // reruns updateUi so the login state and buttons refresh.
            Intent intent = new Intent(getBaseContext(), loginActivityClass);
            startActivity(intent);
        }
    };

    @Override
    public void onPurchaseUpdated(Purchase purchase)
    {
        // Closes the screen only when the purchase state is 0; any other state leaves it open.
        if (purchase.getPurchaseState() == 0)
        {
            finish();
        }
    }

    @Override
    public void onPurchaseFailed(String id, String payload, int responseCode)
    {
        // Both outcomes arrive here: a response code of 0 takes the first branch, and any other
        // code takes the second.
        if (responseCode == 0)
        {
            // The purchase went through: disable the bought tier and the tiers below it.
            if ( (advancedPayloadValue != null) && advancedPayloadValue.equals(payload))
            {
                // Matching is by payload string in a fixed order, and the first match wins, so a
                // payload shared by two products would only apply the earlier branch.
                buyAdvancedButton.setEnabled(false);
                buyNitroxButton.setEnabled(true);
                buyTechButton.setEnabled(true);
            }
            else if ( (nitroxPayload != null) && nitroxPayload.equals(payload))
            {
                buyAdvancedButton.setEnabled(false);
                buyNitroxButton.setEnabled(false);
                buyTechButton.setEnabled(true);
            }
            else if ( (techPayload != null) && techPayload.equals(payload))
            {
                buyAdvancedButton.setEnabled(false);
                buyNitroxButton.setEnabled(false);
                buyTechButton.setEnabled(false);
            }
            else if ( (advCameraPayload != null) && advCameraPayload.equals(payload))
            {
                // The computer line follows the same pattern: the bought tier and those below it
                // are disabled and higher tiers are enabled.
                buyAdvCameraButton.setEnabled(false);
                buyBasicComputerButton.setEnabled(true);
                buyAdvComputerButton.setEnabled(true);
                buyNitroxComputerButton.setEnabled(true);
            }
            else if ( (basicComputerPayload != null) && basicComputerPayload.equals(payload))
            {
                buyAdvCameraButton.setEnabled(false);
                buyBasicComputerButton.setEnabled(false);
                buyAdvComputerButton.setEnabled(true);
                buyNitroxComputerButton.setEnabled(true);
            }
            else if ( (advComputerPayload != null) && advComputerPayload.equals(payload))
            {
                buyAdvCameraButton.setEnabled(false);
                buyBasicComputerButton.setEnabled(false);
                buyAdvComputerButton.setEnabled(false);
                buyNitroxComputerButton.setEnabled(true);
            }
            else if ( (nitroxComputerPayload != null) && nitroxComputerPayload.equals(payload))
            {
                buyAdvCameraButton.setEnabled(false);
                buyBasicComputerButton.setEnabled(false);
                buyAdvComputerButton.setEnabled(false);
                buyNitroxComputerButton.setEnabled(false);
            }
            // After this branch the login prompt is hidden whatever the account state.
            loginWarningView.setVisibility(View.INVISIBLE);
            loginButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            // For any other code only the three main-line buttons are re-enabled; the four
            // computer-line buttons keep their current enabled state.
            buyAdvancedButton.setEnabled(true);
            buyNitroxButton.setEnabled(true);
            buyTechButton.setEnabled(true);
            // The login prompt comes back only when an account service exists and reports logged
            // out.
            if ( (account != null) && !account.isLoggedIn())
            {
                loginWarningView.setVisibility(View.VISIBLE);
                loginButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Traps the result to pass to the billing service.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request code 256, the one buyListener passes to startPurchase, goes to the billing
        // service; with no billing service that result is dropped and the superclass never sees
        // it.
        if (requestCode == 256)
        {
            if (billing != null)
            {
                billing.onActivityResult(requestCode, resultCode, data);
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The callback for billing checks.
     */
    private final ResultCallback<BillingResult> billingCallback =
        new ResultCallback<BillingResult>()
        {
            @Override
            public void onResult(BillingResult result)
            {
                // Only BillingResult.OK dismisses the dialog and closes the screen; every other
                // result goes through onError, with the enum's text as the message.
                if (result == BillingResult.OK)
                {
                    LoadingDialog.dismissDialog();
                    finish();
                }
                else
                {
                    onError(result.toString());
                }
            }

            @Override
            public void onError(String errorMsg)
            {
                // Shared failure path: dismiss the dialog shown by buyListener, show the message
                // for a long duration, then redraw so the buttons match the unchanged purchase
                // state.
                LoadingDialog.dismissDialog();
                Toast.makeText(PurchaseLicenseActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                updateUi();
            }
        };

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered before anything else so purchase updates reach this instance; onDestroy
        // removes it again.
        PurchaseNotifier.addListener(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // Each value is taken only if its key is present; a missing payload key leaves it
            // null, which makes updateButtonState remove that product's button.
            if ( extras.containsKey("com.galrelin.common.billing.activities.PRODUCT_ID_ADVANCED_LICENSE"))
            {
                advancedProductId = extras.getString("com.galrelin.common.billing.activities.PRODUCT_ID_ADVANCED_LICENSE");
            }
            if ( extras.containsKey("com.galrelin.common.billing.activities.PRODUCT_PAYLOAD_ADVANCED_LICENSE"))
            {
                advancedPayloadValue = extras.getString("com.galrelin.common.billing.activities.PRODUCT_PAYLOAD_ADVANCED_LICENSE");
            }

            if ( extras.containsKey("com.galrelin.common.billing.activities.PRODUCT_ID_NITROX_LICENSE"))
            {
                nitroxProductId = extras.getString("com.galrelin.common.billing.activities.PRODUCT_ID_NITROX_LICENSE");
            }
            if ( extras.containsKey("com.galrelin.common.billing.activities.PRODUCT_PAYLOAD_NITROX_LICENSE"))
            {
                nitroxPayload = extras.getString("com.galrelin.common.billing.activities.PRODUCT_PAYLOAD_NITROX_LICENSE");
            }

            if ( extras.containsKey("com.galrelin.common.billing.activities.PRODUCT_ID_TECH_LICENSE"))
            {
                techProductId = extras.getString("com.galrelin.common.billing.activities.PRODUCT_ID_TECH_LICENSE");
            }
            if ( extras.containsKey("com.galrelin.common.billing.activities.PRODUCT_PAYLOAD_TECH_LICENSE"))
            {
                techPayload = extras.getString("com.galrelin.common.billing.activities.PRODUCT_PAYLOAD_TECH_LICENSE");
            }

            if ( extras.containsKey("com.galrelin.common.billing.activities.PRODUCT_ID_ADV_CAMERA_LICENSE"))
            {
                advCameraProductId = extras.getString("com.galrelin.common.billing.activities.PRODUCT_ID_ADV_CAMERA_LICENSE");
            }
            if ( extras.containsKey("com.galrelin.common.billing.activities.PRODUCT_PAYLOAD_ADV_CAMERA_LICENSE"))
            {
                advCameraPayload = extras.getString("com.galrelin.common.billing.activities.PRODUCT_PAYLOAD_ADV_CAMERA_LICENSE");
            }

            if ( extras.containsKey("com.galrelin.common.billing.activities.PRODUCT_ID_BASIC_COMPUTER_LICENSE"))
            {
                basicComputerProductId = extras.getString("com.galrelin.common.billing.activities.PRODUCT_ID_BASIC_COMPUTER_LICENSE");
            }
            if ( extras.containsKey("com.galrelin.common.billing.activities.PRODUCT_PAYLOAD_BASIC_COMPUTER_LICENSE"))
            {
                basicComputerPayload = extras.getString("com.galrelin.common.billing.activities.PRODUCT_PAYLOAD_BASIC_COMPUTER_LICENSE");
            }

            if ( extras.containsKey("com.galrelin.common.billing.activities.PRODUCT_ID_ADV_COMPUTER_LICENSE"))
            {
                advComputerProductId = extras.getString("com.galrelin.common.billing.activities.PRODUCT_ID_ADV_COMPUTER_LICENSE");
            }
            if ( extras.containsKey("com.galrelin.common.billing.activities.PRODUCT_PAYLOAD_ADV_COMPUTER_LICENSE"))
            {
                advComputerPayload = extras.getString("com.galrelin.common.billing.activities.PRODUCT_PAYLOAD_ADV_COMPUTER_LICENSE");
            }

            if ( extras.containsKey("com.galrelin.common.billing.activities.PRODUCT_ID_NITROX_COMPUTER_LICENSE"))
            {
                nitroxComputerProductId = extras.getString("com.galrelin.common.billing.activities.PRODUCT_ID_NITROX_COMPUTER_LICENSE");
            }
            if ( extras.containsKey("com.galrelin.common.billing.activities.PRODUCT_PAYLOAD_NITROX_COMPUTER_LICENSE"))
            {
                nitroxComputerPayload = extras.getString("com.galrelin.common.billing.activities.PRODUCT_PAYLOAD_NITROX_COMPUTER_LICENSE");
            }

            if ( extras.containsKey("com.galrelin.common.billing.activities.PRODUCT_LOGO_RESOURCE_ID"))
            {
                // A missing key keeps 0, which the logo check below treats as no logo.
                logoResourceId = extras.getInt("com.galrelin.common.billing.activities.PRODUCT_LOGO_RESOURCE_ID");
            }

            if ( extras.containsKey("com.galrelin.common.billing.activities.SHOW_BETA_WARNING"))
            {
                showBetaWarning = extras.getBoolean("com.galrelin.common.billing.activities.SHOW_BETA_WARNING");
            }
        }

        // Views exist only after the layout is set, so every findViewById below must follow this
        // call.
        setContentView(AppResources.Layouts.purchase_license);

        // All seven buy buttons share buyListener, which tells them apart by identity.
        buyAdvancedButton = (Button) findViewById(AppResources.Ids.button_buy_advanced);
        buyAdvancedButton.setOnClickListener(buyListener);

        buyNitroxButton = (Button) findViewById(AppResources.Ids.button_buy_nitrox);
        buyNitroxButton.setOnClickListener(buyListener);

        buyTechButton = (Button) findViewById(AppResources.Ids.button_buy_tech);
        buyTechButton.setOnClickListener(buyListener);

        buyAdvCameraButton = (Button) findViewById(AppResources.Ids.button_buy_adv_camera);
        buyAdvCameraButton.setOnClickListener(buyListener);

        buyBasicComputerButton = (Button) findViewById(AppResources.Ids.button_buy_basic_computer);
        buyBasicComputerButton.setOnClickListener(buyListener);

        buyAdvComputerButton = (Button) findViewById(AppResources.Ids.button_buy_adv_computer);
        buyAdvComputerButton.setOnClickListener(buyListener);

        buyNitroxComputerButton = (Button) findViewById(AppResources.Ids.button_buy_nitrox_computer);
        buyNitroxComputerButton.setOnClickListener(buyListener);

        loginButton = (Button) findViewById(AppResources.Ids.button_login);
        loginButton.setOnClickListener(loginListener);

        loginWarningView = findViewById(AppResources.Ids.txt_loginwarning);

        loggedInAsView = (TextView) findViewById(AppResources.Ids.txt_logged_in_as);
        currentLicenseView = (TextView) findViewById(AppResources.Ids.txt_current_license);
        expirationView = (TextView) findViewById(AppResources.Ids.txt_expiration);
        purchaseItemImage = (ImageView) findViewById(AppResources.Ids.img_purchaseitem);

        // The beta notice is explicitly shown or removed, so its state does not depend on the
        // layout's default.
        if (showBetaWarning)
        {
            View v = findViewById(AppResources.Ids.txt_betanotice);
            v.setVisibility(View.VISIBLE);
        }
        else
        {
            View v = findViewById(AppResources.Ids.txt_betanotice);
            v.setVisibility(View.GONE);
        }

        // Only a positive ID replaces the layout's image; 0 means none was passed.
        if (logoResourceId > 0)
        {
            purchaseItemImage.setImageResource(logoResourceId);
        }

        // Clearing prices to null first makes updateButtonState show connecting for any product
        // whose details loadPrices cannot fetch.
        advancedPrice = null;
        nitroxPrice = null;
        techPrice = null;
        advCameraPrice = null;
        basicComputerPrice = null;
        advComputerPrice = null;
        nitroxComputerPrice = null;
        loadPrices();

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Redraws on every return to the screen, including after the login activity, so login and
        // ownership changes appear.
        updateUi();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Removes the listener added in onCreate so the notifier stops calling back into this
        // destroyed activity.
        PurchaseNotifier.removeListener(this);

    }

}
