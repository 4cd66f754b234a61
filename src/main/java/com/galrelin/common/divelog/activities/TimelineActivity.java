/*
 * Hosts a LogGraphTimelineFragment, giving it DiveLogCompoundActivity.lastPlannedLog when that
 * static field is set; otherwise the fragment gets no log here.
 */
package com.galrelin.common.divelog.activities;

import android.app.Fragment;

import com.galrelin.common.divelog.fragments.LogGraphTimelineFragment;
import com.galrelin.common.ui.activities.SingleFragmentActivity;

public class TimelineActivity extends SingleFragmentActivity {

    protected LogGraphTimelineFragment createCompoundFragment() {

        LogGraphTimelineFragment fragment = new LogGraphTimelineFragment();
        // The static log is read once, when the fragment is created, so later changes to it do not
        // reach this fragment.
        if(DiveLogCompoundActivity.lastPlannedLog != null) {
            fragment.setDiveLog(DiveLogCompoundActivity.lastPlannedLog);
        }

        return fragment;
    }

    @Override
    protected Fragment createFragment() {
        return createCompoundFragment();
    }

}
