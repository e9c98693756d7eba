/*
 * Shows the about screen, whose action-bar up arrow leads to the main activity.
 */
package com.ralvera.android.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import com.ralvera.android.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;

@EActivity(R.layout.activity_about)
@SuppressLint("Registered")
public class AboutActivity extends Activity {
    /**
     * Starts the AboutActivity_ subclass, since that class sets the layout and routes menu items.
     */
    public static void show(final Context context) {
        AboutActivity_.intent(context).start();
    }


    @AfterViews
    protected void initialize() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @OptionsItem(android.R.id.home)
    protected void homeClicked() {
        // Up starts the main activity rather than just finishing this one.
        MainActivity.actionStart(this);
    }
}
