/*
 * Selects the storage, the empty-view image and the hint that a sharing list uses.
 */
package com.ralvera.android.ui.widget.sharing;

public enum IOMode {
    IN, OUT, CHAT, SEARCH, PLAYLIST, FAVORITE
}
