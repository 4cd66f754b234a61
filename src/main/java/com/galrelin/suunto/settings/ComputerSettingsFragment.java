/*
 * Builds the settings screen. In onCreate it looks up the "computer", "supported_computers" and
 * "license" preferences by key and attaches an intent to each, so tapping one opens the matching
 * activity. The first two intents open the same dive computer selection activity and differ only
 * in a boolean extra. The license intent opens the purchase activity with a product id and payload
 * for each of three license tiers. onResume refreshes the summaries: the selected computer name,
 * and a label for the current license configuration. onResume relies on the fields set in
 * onCreate.
 */
package com.galrelin.suunto.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.galrelin.common.billing.activities.PurchaseLicenseActivity;
import com.galrelin.common.bluebuddyapp.download.SettingsFragment;
import com.galrelin.common.divelog.activities.DiveComputerSelectionSettingsActivity;
import com.galrelin.common.divelog.DiveLogPrefs;
import com.galrelin.divecomputertraining.suunto.R;
import com.galrelin.suunto.license.LicenseManager;

public class ComputerSettingsFragment extends SettingsFragment {

    private Preference computerPreference;
    private Preference supportedComputersPreference;
    private Preference licensePreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The computer and supported-computers preferences are used below without null checks, so
        // the preference tree must define both keys or onCreate and onResume throw. Only the
        // license entry is treated as optional.
        computerPreference = findPreference("computer");

        supportedComputersPreference = findPreference("supported_computers");

        licensePreference = findPreference("license");

        final Intent diveComputerIntent = new Intent(
                getActivity(),
                DiveComputerSelectionSettingsActivity.class);

        // This extra and the one for the supported-computers intent have different keys, so each
        // entry turns off a different part of the selection activity. The keys must match exactly
        // the strings the selection activity reads.
        diveComputerIntent.putExtra(
                "DiveComputerSelectionSettingsActivity.show_manufactuers",
                false);

        computerPreference.setIntent(diveComputerIntent);

        final Intent supportedComputersIntent = new Intent(
                getActivity(),
                DiveComputerSelectionSettingsActivity.class);

        supportedComputersIntent.putExtra(
                "DiveComputerSelectionSettingsActivity.show_mine",
                false);

        supportedComputersPreference.setIntent(supportedComputersIntent);

        // The license entry may be missing from the tree, so it is guarded both here and in
        // onResume.
        if (licensePreference != null) {
            final Intent intent = new Intent(getActivity().getBaseContext(),
                                             PurchaseLicenseActivity.class);
            // Each tier (advanced, nitrox, tech) is passed as a pair: a product id plus a payload
            // tag under separate keys.
            intent.putExtra("com.galrelin.common.billing.activities.PRODUCT_ID_ADVANCED_LICENSE",
                            "dct_gp_suunto_advanced_license_464");

            intent.putExtra("com.galrelin.common.billing.activities.PRODUCT_PAYLOAD_ADVANCED_LICENSE",
                            "adv_license");

            intent.putExtra("com.galrelin.common.billing.activities.PRODUCT_ID_NITROX_LICENSE",
                            "dct_gp_suunto_nitrox_license_480");

            intent.putExtra("com.galrelin.common.billing.activities.PRODUCT_PAYLOAD_NITROX_LICENSE",
                            "nx_license");

            intent.putExtra("com.galrelin.common.billing.activities.PRODUCT_ID_TECH_LICENSE",
                            "dct_gp_suunto_tech_license_572");

            intent.putExtra("com.galrelin.common.billing.activities.PRODUCT_PAYLOAD_TECH_LICENSE",
                            "tech_license");

            // The logo is passed as an int drawable resource id, not as an image.
            intent.putExtra("com.galrelin.common.billing.activities.PRODUCT_LOGO_RESOURCE_ID",
                            R.drawable.ic_divepal_cart);

            intent.putExtra("com.galrelin.common.billing.activities.SHOW_BETA_WARNING", false);

            licensePreference.setIntent(intent);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // The summary is reset on every resume, so a computer chosen in the selection screen shows
        // as soon as the user comes back.
        computerPreference
                .setSummary(DiveLogPrefs.getSimulationComputerName(getActivity()));

        if (licensePreference != null) {
            // A fresh intent factory is asked for the config on each resume. Full maps to the
            // advanced label, Nitrox and Tech map to their own labels, and any other value falls
            // to the default and shows the basic label.
            switch (LicenseManager.createIntentFactory().getConfig()) {
                case Full:
                    licensePreference.setSummary(R.string.license_level_advanced);
                    break;
                case Nitrox:
                    licensePreference.setSummary(R.string.license_level_nitrox);
                    break;

                case Tech:
                    licensePreference.setSummary(R.string.license_level_tech);
                    break;

                default:
                    licensePreference.setSummary(R.string.license_level_basic);
                    break;
            }
        }
    }
}
