package com.galrelin.common.ui.activities;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;

import com.galrelin.common.ui.UiResources;

/**
 * An activity with a toolbar and a tab row; subclasses fill the content in onTabSelected.
 */
public abstract class TabActivity extends android.support.v7.app.f {

    private TabLayout tabLayout;
    private int selectedTab;


    protected abstract void onTabSelected(int position, FragmentTransaction transaction);

    /**
     * Call only after onCreate, because tabLayout is set there.
     */
    public void addTab(int caption) {
        TabLayout.e tab = tabLayout.a();
        tab.c(caption);
        tabLayout.a(tab);
    }

    public void selectTab(int position) {
        tabLayout.a(position).e();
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

        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(UiResources.LayoutRes.activity_navigation_tabs);

        final Toolbar toolbar = (Toolbar) findViewById(UiResources.IdRes.toolbar);
        a(toolbar);

        tabLayout = (TabLayout) findViewById(UiResources.IdRes.tabs);
        tabLayout.setOnTabSelectedListener(tabListener);

        selectedTab = 0;

        b().a(true);
        b().b(true);
    }

    private TabLayout.b tabListener = new TabLayout.b() {
        @Override
        public void b(TabLayout.e tabLayout) {
        }

        @Override
        public void a(TabLayout.e tabLayout) {
            final int position = tabLayout.c();
            selectedTab = position;

            final FragmentTransaction transaction = getFragmentManager().beginTransaction();

            // The subclass only adds operations to the transaction; it is committed here.
            onTabSelected(position, transaction);

            transaction.commit();

        }

        @Override
        public void c(TabLayout.e tabLayout) {
            // Forwards to a(), so this event also runs onTabSelected with a new transaction.
            a(tabLayout);
        }
    };
}
