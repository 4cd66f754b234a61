/*
 * Declares the callbacks a navigation helper provides: attaching to a DrawerActivity, filling and
 * handling a menu, and answering an item position with a fragment transaction.
 */
package com.galrelin.common.ui.activities;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

public abstract class NavigationCallbacks {
    public abstract void attachDrawer(DrawerActivity drawerActivity);

    public abstract boolean handleMenuItem(Activity drawerActivity, MenuItem item);

    public abstract void populateMenu(Activity drawerActivity, Menu drawerMenu);

    public abstract boolean selectItem(DrawerActivity drawerActivity, int position, FragmentTransaction fragmentTransaction);
}
