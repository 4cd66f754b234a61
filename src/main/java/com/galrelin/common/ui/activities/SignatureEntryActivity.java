/*
 * Hosts a SignatureFragment in the content area and returns the drawn signature to the caller as
 * an activity result. onCreate reattaches this activity's listeners to a fragment restored after
 * recreation, and onPostCreate creates and adds a new retained fragment only when none was found.
 * Save puts the fragment's signature into the result intent under a fixed extra key with RESULT_OK
 * and finishes; cancel finishes with RESULT_CANCELED.
 */
package com.galrelin.common.ui.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.support.v7.app.AppCompatActivity;

import com.galrelin.common.ui.preferences2.SignatureFragment;
import com.galrelin.common.util.ActivityUtil;

public class SignatureEntryActivity extends AppCompatActivity {
	
	/**
	 * Null on a fresh start until onPostCreate; set to the restored fragment after recreation.
	 */
	SignatureFragment signatureFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtil.enableHomeUp(this);
        if (savedInstanceState != null) {
            // Reuse the restored fragment so the drawn signature survives a configuration change.
            signatureFragment = (SignatureFragment) getFragmentManager().findFragmentById(android.R.id.content);
            if (signatureFragment != null) {
                // The listeners are fields of this new activity instance, so they are set again;
                // the ones held before belong to the destroyed activity.
                signatureFragment.setSaveListener(saveListener);
                signatureFragment.setCancelListener(cancelListener);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A restored fragment already sits in the content area, so nothing is created or replaced.
        if (signatureFragment != null) {
            return;
        }
        
        // When no fragment was restored, a new fragment with an empty Signature replaces whatever
        // is in the content area.
        signatureFragment = new SignatureFragment();
        // Kept across a configuration change, so the restored fragment still holds the strokes.
        signatureFragment.setRetainInstance(true);
        signatureFragment.setSaveListener(saveListener);
        signatureFragment.setCancelListener(cancelListener);
        
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().replace(android.R.id.content, signatureFragment).commit();
    }
    
    
    private OnClickListener saveListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // signatureFragment is set before this listener is attached to any fragment, so it is
            // not null when a click arrives.
            intent.putExtra("com.galrelin.common.widges.EXTRA_SIGNATURE", signatureFragment.getSignature());
            setResult(Activity.RESULT_OK, intent);
            finish();
        } 
    };
    
    private OnClickListener cancelListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } 
    };
}
