/*
 * Hosts one GraphAnalysisFragment as the single fragment of a SingleFragmentActivity.
 */
package com.galrelin.common.divelog.activities;

import android.app.Fragment;

import com.galrelin.common.divelog.fragments.GraphAnalysisFragment;
import com.galrelin.common.ui.activities.SingleFragmentActivity;

public class DiveProfileGraphActivity extends SingleFragmentActivity
{
  /**
   * Protected hook that createFragment calls, so a subclass can return another analysis fragment.
   */
  protected GraphAnalysisFragment createProfileFragment()
  {
    return new GraphAnalysisFragment();
  }

  @Override
  protected Fragment createFragment()
  {
    return createProfileFragment();
  }
}
