/*
 * Base activity that places a navigation drawer beside the content and turns taps on drawer items
 * into fragment transactions. onCreate inflates the drawer layout, finds the NavigationView and
 * DrawerLayout and ties an ActionBarDrawerToggle to the action bar; items and headers can only be
 * added after that, since the view fields are null before it. Each item added is recorded in
 * menuItems, and its index there is the position handed to onItemSelected along with a new
 * transaction that is committed once the subclass returns.
 */
package com.galrelin.common.ui.activities;

import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;

import com.galrelin.common.ui.UiResources;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity that may be filled with a navigation drawer
 */
public abstract class DrawerActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private int selectedItem;

    private NavigationView navigationView;
    private List<MenuItem> menuItems;
    /**
     * Group id given to the items added next; starts at 0 and only grows through incrementGroupId.
     */
    private int nextGroupId;

    /**
     * Called for each drawer tap with the item's index from addMenuItem; the transaction is
     * committed right after this returns, so the subclass only fills it.
     */
    protected abstract void onItemSelected(int position, FragmentTransaction transaction);

    public void closeDrawer() {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and leaves the activity only when the drawer is already
        // closed.
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Pass any configuration change to the drawer toggle
        drawerToggle.onConfigurationChanged(config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(UiResources.LayoutRes.activity_navigation_drawer);

        menuItems = new ArrayList<MenuItem>();

        navigationView = (NavigationView) findViewById(UiResources.IdRes.drawer);

        navigationView.setNavigationItemSelectedListener(navigationListener);

        drawerLayout = (DrawerLayout) findViewById(UiResources.IdRes.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, UiResources.StringRes.button_open_drawer, UiResources.StringRes.button_close_drawer);
        // The toggle listens to drawer open and close events so its action bar icon follows the
        // drawer.
        drawerLayout.setDrawerListener(drawerToggle);

        selectedItem = 0;

        nextGroupId = 0;

        // These two calls show the home button that the toggle turns into the drawer button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Adds the item under the current group with id and order 0, records it, and returns its index
     * in menuItems; for example the third call returns 2.
     */
    public int addMenuItem(int caption, int iconRes) {
        // Fun fact: this is how you add menu items in code ...
        MenuItem item = navigationView.getMenu().add(nextGroupId, 0, 0, caption);
        item.setIcon(iconRes);

        menuItems.add(item);

        return menuItems.size() - 1;
    }

    public View addHeaderView(int xmlRes) {
    		// Inflated without a parent, then handed to the NavigationView as a header above the
    		// menu.
    		View view = getLayoutInflater().inflate(xmlRes, null);
    		navigationView.addHeaderView(view);
    		return view;
    }
    
    /**
     * Call this to ensure all future menu items from now will be grouped together
     */
    public void incrementGroupId() {
        // Items added before this call keep the group id they were given.
        nextGroupId++;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass Action Bar item click events to the drawer toggle
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Run after onCreate so the toggle's indicator matches the drawer state restored there.
        drawerToggle.syncState();
    }

    private NavigationView.OnNavigationItemSelectedListener navigationListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem) {

            // An item that was not added through addMenuItem is not in menuItems and gives
            // position -1, which is still passed on.
            final int position = menuItems.indexOf(menuItem);
            selectedItem = position;

            final FragmentTransaction transaction = getFragmentManager().beginTransaction();

            onItemSelected(position, transaction);

            transaction.commit();

            // Returning false tells NavigationView not to show the tapped item as selected.
            return false;
        }
    };
}
