/*
 * Holds six small callback interfaces, each naming one event: an activity result with the request
 * codes it wants, a menu item selection, attaching to a context, a visibility change, an on/off
 * toggle and a refresh.
 */
package com.ralvera;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

public final class CallbackContracts {

    public interface ActivityResultHandler {

        /**
         * Returns whether the result was handled.
         */
        public abstract boolean onActivityResult(final int requestCode, int resultCode, final Intent data);

        /**
         * Lists the request codes whose results this handler expects.
         */
        public abstract int[] getRequestCodes();
    }

    public interface ContextListener {
        public abstract void onAttach(Context context);
    }

    public interface MenuItemHandler {

        public abstract boolean onMenuItemSelected(MenuItem menuItem);
    }

    public interface RefreshListener {

        public abstract void onRefresh();
    }

    public interface ToggleListener {
        public abstract void onToggle(boolean on);
    }

    public interface VisibilityListener {
        public abstract void onVisibilityChanged(boolean visible);
    }
}
