package com.galrelin.common.ui.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galrelin.common.util.ActivityUtil;

/**
 * A base class for activities that use a single {@link Fragment}.
 *
 * @param <T> the Fragment this Activity uses
 */
public abstract class SingleFragmentActivity<T extends Fragment> extends AppCompatActivity {

    /**
     * Fragment factory. Subclass defines what fragment to create
     */
    protected abstract T createFragment();

    /**
     * Replaces anything that is currently in android.R.id.content with the created fragment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This also runs when the activity is recreated, when the fragment manager may already
        // hold the old fragment.
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The previous fragment is removed in the same transaction, so only the new one remains.
        if (fragmentManager.findFragmentById(android.R.id.content) != null) {
            transaction.remove(fragmentManager.findFragmentById(android.R.id.content));
        }

        // createFragment is called on every onCreate and must return a new instance each time.
        transaction.replace(android.R.id.content, createFragment());

        transaction.commit();
        ActivityUtil.enableHomeUp(this);
    }
}
