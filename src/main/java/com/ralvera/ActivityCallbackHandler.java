/*
 * Tracks one activity callback's lifecycle state. onAttach stores the context and marks the
 * handler attached, onRefresh and onVisibilityChanged set and clear the public resumed flag, and
 * onToggle drops both the context and the attached mark. Activity results and menu selections are
 * never consumed, because both handlers return false.
 */
package com.ralvera;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import com.google.common.base.Optional;
import com.ralvera.android.ui.util.activity.ActivityWithCallbacks;

public class ActivityCallbackHandler implements ActivityCallbacks {

    private boolean attached;

    public Optional<Context> context = Optional.absent();

    public boolean resumed = false;

    @Override
    public int[] getRequestCodes() {
        return ActivityWithCallbacks.DEFAULT_REQUEST_CODES;
    }

    @Override
    public void onAttach(Context context) {
        this.attached = true;
        // A null context leaves the field absent instead of failing.
        this.context = Optional.fromNullable(context);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // ActivityWithCallbacks calls this from onPause, so it clears the resumed flag, whatever the
        // argument.
        this.resumed = false;
    }

    @Override
    public void onRefresh() {
        // ActivityWithCallbacks calls this from onResume, so it marks the handler resumed.
        this.resumed = true;
    }

    @Override
    public void onToggle(boolean activated) {
        // This runs on every toggle, whether activated is true or false.
        this.context = Optional.absent();
        this.attached = false;
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        return false;
    }
}
