/*
 * Gives the inherited log source screen a DiveLogListFragment as its list; all other behaviour
 * comes from LogSourceActivity.
 */
package com.galrelin.suunto.activities;

import com.galrelin.common.bluebuddyapp.download.DiveLogListFragment;
import com.galrelin.common.divelog.activities.LogSourceActivity;
import com.galrelin.common.divelog.fragments.LogListFragment;

/**
 * The dive list of main-menu row 4: the log source screen with this app's log list, which adds
 * dive downloads.
 */
public class SuuntoDiveListActivity extends LogSourceActivity {

    @Override
    protected LogListFragment createLogFragment() {
        // A new fragment on every call.
        return new DiveLogListFragment();
    }
}
