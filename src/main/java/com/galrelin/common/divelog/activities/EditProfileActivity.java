/*
 * Hosts an EditGraphFragment as the activity's single fragment; createProfileFragment is the
 * protected hook a subclass can override to supply a different one.
 */
package com.galrelin.common.divelog.activities;

import android.app.Fragment;

import com.galrelin.common.divelog.fragments.EditGraphFragment;
import com.galrelin.common.ui.activities.SingleFragmentActivity;

public class EditProfileActivity extends SingleFragmentActivity {

    protected EditGraphFragment createProfileFragment() {
        return new EditGraphFragment();
    }

    @Override
    protected Fragment createFragment() {
        return createProfileFragment();
    }

}
