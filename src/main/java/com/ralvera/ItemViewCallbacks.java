/*
 * Callbacks that report an item view attached at, or detached from, a position.
 */
package com.ralvera;

import android.view.View;

public interface ItemViewCallbacks {
    void onItemAttached(int pos, View view);

    void onItemDetached(int pos, View view);
}
