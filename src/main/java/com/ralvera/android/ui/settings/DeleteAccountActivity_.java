/*
 * Adds view wiring and menu handling to DeleteAccountActivity. onCreate installs this activity's
 * ViewInjector as the notifier while it registers itself as listener, then restores the previous
 * one. Every setContentView overload then calls notifyViewChanged, which runs onViewChanged to
 * hook up the delete button and the action bar. The delete button opens a confirmation dialog
 * whose positive button uses the inherited clickListener.
 */
package com.ralvera.android.ui.settings;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.SdkVersionHelper;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;

public final class DeleteAccountActivity_ extends DeleteAccountActivity
    implements ViewFinder, InjectionTarget
{

    private final ViewInjector injector = new ViewInjector();

    @Override
    public void onViewChanged(final ViewFinder finder) {
        {
            // If the layout has no delete_account_button, no listener is set and the dialog can
            // never open.
            View view = finder.findViewById(R.id.delete_account_button);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View unusedOnClickArg0) {
                        DeleteAccountActivity activity = DeleteAccountActivity_.this;
                        // Cancel has a null listener, so it only dismisses the dialog. Only Delete
                        // reaches clickListener and starts the deletion.
                        new AlertDialog.Builder(activity).setIcon(R.drawable.ic_launcher)
                                .setMessage(R.string.permanent_delete_account_warning)
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(R.string.delete, activity.clickListener)
                                .create()
                                .show();
                    }
                });
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar() can be null, for example under a theme without an action bar, so
        // the icon and up arrow are set only when a bar exists.
        if (actionBar != null) {
            actionBar.setIcon(R.drawable.ic_tab_more);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onCreate(Bundle state) {
        // The old notifier is saved and put back after super.onCreate. This way the registration
        // below targets this activity's injector without leaving that injector installed for later
        // code.
        final ViewInjector injectorBackup = ViewInjector.replaceNotifier(injector);
        ViewInjector.registerOnViewChangedListener(DeleteAccountActivity_.this);
        super.onCreate(state);
        ViewInjector.replaceNotifier(injectorBackup);
        // Content is set after super.onCreate. The overridden setContentView fires
        // notifyViewChanged, so onViewChanged runs once the layout exists.
        setContentView(R.layout.activity_delete_account);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        injector.notifyViewChanged(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here only while SdkVersionHelper.getSdkInt() is below 5 and only on the
        // first key event, not auto-repeats; the event still goes on to super.
        if ((SdkVersionHelper.getSdkInt() < 5) && (keyCode == KeyEvent.KEYCODE_BACK)
            && (event.getRepeatCount() == 0)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        injector.notifyViewChanged(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is treated as Back. Other items go to the superclass handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        injector.notifyViewChanged(this);
    }
}
