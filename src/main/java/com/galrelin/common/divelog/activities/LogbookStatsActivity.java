/*
 * Hosts a LogbookStatsFragment as the single fragment; createStatsFragment is the hook for
 * supplying a different one.
 */
package com.galrelin.common.divelog.activities;

import android.app.Fragment;

import com.galrelin.common.divelog.fragments.LogbookStatsFragment;
import com.galrelin.common.ui.activities.SingleFragmentActivity;

public class LogbookStatsActivity extends SingleFragmentActivity {

    protected LogbookStatsFragment createStatsFragment() {
        return new LogbookStatsFragment();
    }

    @Override
    protected Fragment createFragment() {
        return createStatsFragment();
    }

}
