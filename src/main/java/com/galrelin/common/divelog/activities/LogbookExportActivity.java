/*
 * Hosts a LogbookExportFragment as the single fragment; createExportFragment is the hook for
 * supplying a different one.
 */
package com.galrelin.common.divelog.activities;

import android.app.Fragment;

import com.galrelin.common.divelog.fragments.LogbookExportFragment;
import com.galrelin.common.ui.activities.SingleFragmentActivity;

public class LogbookExportActivity extends SingleFragmentActivity {

    protected LogbookExportFragment createExportFragment() {
        return new LogbookExportFragment();
    }

    @Override
    protected Fragment createFragment() {
        return createExportFragment();
    }

}
