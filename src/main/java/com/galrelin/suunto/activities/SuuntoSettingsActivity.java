/*
 * Hosts the computer settings preference tree as its content fragment. It also tracks how many
 * instances of this activity are alive.
 */
package com.galrelin.suunto.activities;

import android.os.Bundle;

import com.galrelin.common.bluebuddyapp.activities.BlueBuddyMainActivity;
import com.galrelin.common.ui.preferences2.PreferenceTreeFragment;
import com.galrelin.suunto.settings.ComputerSettingsFragment;

public class SuuntoSettingsActivity extends BlueBuddyMainActivity {

    /**
     * The counter goes up after super.onCreate and down before super.onDestroy. It is static, so
     * it counts instances created and not yet destroyed across the whole process.
     */
    private static int activeCount = 0;

    @Override
    protected PreferenceTreeFragment createContentFragment() {
        return new ComputerSettingsFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ++activeCount;
    }

    @Override
    protected void onDestroy() {
        --activeCount;

        super.onDestroy();
    }
}
