/*
 * Adds two things to the shared main menu screen. Menu option index 4 opens the Suunto dive list,
 * and an options-menu settings item opens the Suunto settings screen. Every other menu index and
 * options item is handled by the base class.
 */
package com.galrelin.suunto.activities;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.galrelin.common.bluebuddyapp.AppPreferences;
import com.galrelin.common.divecomputertraining.activities.MainMenuActivity;
import com.galrelin.divecomputertraining.suunto.R;

public class SuuntoComputersMainActivity extends MainMenuActivity {


    @Override
    protected void openMenuOption(int optionIndex) {
        // Only index 4 is intercepted. The metric extra is attached to the intent before it
        // starts, so the dive list receives it with its launch intent.
        if (optionIndex == 4) {
            Intent intent = new Intent(this, SuuntoDiveListActivity.class);
            AppPreferences.putMetricExtra(intent);
            startActivity(intent);
        }
        else {
            super.openMenuOption(optionIndex);
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // The app's menu is inflated only when the base class returned true, meaning it agreed to
        // show a menu; otherwise the false result is passed on unchanged.
        if (result) {
            getMenuInflater().inflate(R.menu.activity_main, menu);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int id = item.getItemId();
        if (id == R.id.item_settings) {
            Intent settingsIntent = new Intent(this, SuuntoSettingsActivity.class);
            startActivity(settingsIntent);
            result = true;
        }

        // Any item other than the settings item falls through to the base handler, which decides
        // the returned value.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

}
