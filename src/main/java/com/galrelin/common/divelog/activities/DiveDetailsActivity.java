package com.galrelin.common.divelog.activities;

import android.app.Fragment;

import com.galrelin.common.divelog.fragments.DiveDetailsFragment;
import com.galrelin.common.ui.activities.SingleFragmentActivity;

/**
 * Subclasses swap in their own details fragment by overriding createDetailsFragment, which
 * createFragment delegates to.
 */
public class DiveDetailsActivity extends SingleFragmentActivity {
	/**
	 * Child classes should override this method to initialize an
	 * appropriate details fragment instance
	 */
	protected DiveDetailsFragment createDetailsFragment() {
		return new DiveDetailsFragment();
	}
	
	@Override
	protected Fragment createFragment() {
		return createDetailsFragment();
	}
}
