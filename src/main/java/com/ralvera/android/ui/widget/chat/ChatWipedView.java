/*
 * Shows a header line built from the chat_wiped_message string with the opponent's name filled in,
 * falling back to a default name string when none is given.
 */
package com.ralvera.android.ui.widget.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.android.R;

public class ChatWipedView extends ChatHeaderView {
    
    /**
     * Assigned by ChatWipedView_.onViewChanged after inflation and null before it, so setName must
     * come after build.
     */
    protected TextView opponentWipedChat;
    
    
    public ChatWipedView(Context context) {
        super(context);
    }

    public ChatWipedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatWipedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // ========================================================================
    // SETTERS & GETTERS
    // ========================================================================
    
    public void setName(final Optional<String> name) {
        // The default is fetched even when a name is present. An absent name puts the
        // chat_wiped_default_name text into the message.
        final String defaultName = getContext().getString(R.string.chat_wiped_default_name);
        opponentWipedChat.setText(getContext().getString(R.string.chat_wiped_message, name.or(defaultName)));
    }
    
}
