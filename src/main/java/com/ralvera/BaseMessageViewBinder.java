/*
 * Group message binders share one flow: createView tags the subclass's message view with its
 * binder, then delegates to bindView, which fills it and returns the view to show.
 */
package com.ralvera;

import android.view.View;

import com.ralvera.android.R;
import com.ralvera.android.ui.groups.cell.GroupMessageViewBinder;
import com.ralvera.client.groupchat.message.RoomMessage;

public abstract class BaseMessageViewBinder implements GroupMessageViewBinder {

    protected abstract View getMessageView();
    protected abstract View bindView(WiperClient2 client, RoomMessage message, int newSize, Object payload);

    @Override
    public final View createView(WiperClient2 client, RoomMessage message, int newSize, Object payload) {
        // The tag lets the view be traced back to this binder, and is set before every bind.
        getMessageView().setTag(R.id.group_message_view_id, this);
        return bindView(client, message, newSize, payload);
    }

}
