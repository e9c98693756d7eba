/*
 * Header shown for a wiped chat, adding a message line built from the chat_wiped_message string
 * and a name.
 */
package com.ralvera.android.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.android.R;

public class ChatWipedView extends ChatHeaderView {

    protected TextView messageView;

    public ChatWipedView(Context context) {
        super(context);
    }

    public ChatWipedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatWipedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setName(Optional<String> name) {
        // An absent name falls back to the chat_wiped_default_name resource, which is then
        // formatted into the message; messageView must already be bound.
        String defaultName = this.getContext().getString(R.string.chat_wiped_default_name);

        this.messageView.setText(
                this.getContext().getString(R.string.chat_wiped_message, name.or(defaultName)));
    }

}
