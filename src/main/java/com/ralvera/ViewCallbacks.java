/*
 * Adds attach and detach callbacks for the whole view to the per-item callbacks.
 */
package com.ralvera;

import android.view.View;

public interface ViewCallbacks extends ItemViewCallbacks {
    void onViewAttached(View view);

    void onViewDetached(View view);
}
