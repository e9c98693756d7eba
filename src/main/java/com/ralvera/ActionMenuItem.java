/*
 * Declares a menu item contract that restates the standard action-view and show-as-action methods
 * and adds support-library forms of the action provider and the expand listener. The support
 * setters return this interface type, so calls on them can chain.
 */
package com.ralvera;

import android.view.MenuItem;
import android.view.View;
import android.support.v4.view.ActionProvider;
import android.support.v4.view.MenuItemCompat;

public interface ActionMenuItem extends MenuItem {
     @Override boolean collapseActionView();

     @Override boolean expandActionView();

     @Override View getActionView();

     @Override boolean isActionViewExpanded();

    ActionMenuItem setSupportActionProvider(ActionProvider pr);

     @Override MenuItem setActionView(View view);

     @Override MenuItem setActionView(int id);

    ActionMenuItem setSupportOnActionExpandListener(MenuItemCompat.OnActionExpandListener listener);

     @Override void setShowAsAction(int actionEnum);

     @Override MenuItem setShowAsActionFlags(int actionEnum);

    ActionProvider getSupportActionProvider();
}
