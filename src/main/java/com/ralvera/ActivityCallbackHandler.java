package com.ralvera;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import com.google.common.base.Optional;
import com.ralvera.android.ui.util.activity.ActivityWithCallbacks;

/**
 * Base implementation of the callbacks: keeps an attached flag and the context, and ignores
 * results and menu items.
 */
public class ActivityCallbackHandler implements ActivityCallbacks {

    private boolean attached;

    public Optional<Context> context = Optional.absent();

    public boolean paused = false;

    @Override
    public int[] getRequestCodes() {
        return ActivityWithCallbacks.DEFAULT_REQUEST_CODES;
    }

    @Override
    public void onAttach(Context context) {
        this.attached = true;
        // A null context is stored as absent rather than failing.
        this.context = Optional.fromNullable(context);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Any visibility change clears the paused flag, whether the view became visible or hidden.
        this.paused = false;
    }

    @Override
    public void onRefresh() {
        // A refresh marks the handler paused.
        this.paused = true;
    }

    @Override
    public void onToggle(boolean activated) {
        // Toggling drops the context and the attached flag, whatever the activated value.
        this.context = Optional.absent();
        this.attached = false;
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        return false;
    }
}
