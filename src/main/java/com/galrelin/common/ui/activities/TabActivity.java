/*
 * Base activity with a toolbar and a tab strip in which each tab selection turns into a fragment
 * transaction. onCreate inflates the layout, installs the toolbar as the support action bar and
 * hooks the listener to the TabLayout, so addTab and selectTab work only after it. The listener
 * records the tab position, lets the subclass fill a new transaction through onTabSelected, then
 * commits it.
 */
package com.galrelin.common.ui.activities;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.support.v7.app.AppCompatActivity;

import com.galrelin.common.ui.UiResources;

public abstract class TabActivity extends AppCompatActivity {

    private TabLayout tabLayout;
    private int selectedTab;


    /**
     * Receives the tab position and an open transaction; the listener commits it after this
     * returns.
     */
    protected abstract void onTabSelected(int position, FragmentTransaction transaction);

    public void addTab(int caption) {
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(caption);
        // The first tab added to an empty TabLayout becomes selected, which already runs the
        // listener and onTabSelected.
        tabLayout.addTab(tab);
    }

    public void selectTab(int position) {
        // getTabAt returns null for a position outside the tabs, so position must be in range.
        tabLayout.getTabAt(position).select();
    }

    /**
     * Get the tab that is currently selected
     */
    public int getSelectedTab() {
        return selectedTab;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(UiResources.LayoutRes.activity_navigation_tabs);

        final Toolbar toolbar = (Toolbar) findViewById(UiResources.IdRes.toolbar);
        setSupportActionBar(toolbar);

        tabLayout = (TabLayout) findViewById(UiResources.IdRes.tabs);
        tabLayout.setOnTabSelectedListener(tabListener);

        selectedTab = 0;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabUnselected(TabLayout.Tab tabLayout) {
        }

        @Override
        public void onTabSelected(TabLayout.Tab tabLayout) {
            final int position = tabLayout.getPosition();
            // Stored before the subclass runs, so getSelectedTab already returns the new position
            // inside onTabSelected.
            selectedTab = position;

            final FragmentTransaction transaction = getFragmentManager().beginTransaction();

            TabActivity.this.onTabSelected(position, transaction);

            transaction.commit();

        }

        @Override
        public void onTabReselected(TabLayout.Tab tabLayout) {
            // Forwards to onTabSelected(Tab), so this event also runs onTabSelected with a new transaction.
            onTabSelected(tabLayout);
        }
    };
}
