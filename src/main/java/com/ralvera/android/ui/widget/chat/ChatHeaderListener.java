/*
 * Callbacks that ChatHeaderView forwards from its call and profile buttons.
 */
package com.ralvera.android.ui.widget.chat;

public interface ChatHeaderListener {
    void onCallClick();
    void onProfileClick();
}
