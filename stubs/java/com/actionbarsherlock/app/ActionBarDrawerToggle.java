/*
 * Stand-in for the ActionBarSherlock drawer toggle, which no registry serves: it hands the work
 * on to support-v4's android.support.v4.app.ActionBarDrawerToggle and takes ABS's MenuItem.
 */
package com.actionbarsherlock.app;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.actionbarsherlock.view.MenuItem;

public class ActionBarDrawerToggle extends android.support.v4.app.ActionBarDrawerToggle {

    private final DrawerLayout mDrawerLayout;

    public ActionBarDrawerToggle(Activity activity, ActionBar actionBar, DrawerLayout drawerLayout,
            int drawerImageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes,
                closeDrawerContentDescRes);
        mDrawerLayout = drawerLayout;
    }

    /**
     * Home opens a closed drawer and closes an open one; any other item is left to the caller.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null || item.getItemId() != android.R.id.home || !isDrawerIndicatorEnabled()) {
            return false;
        }
        if (mDrawerLayout.isDrawerVisible(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
        return true;
    }
}
