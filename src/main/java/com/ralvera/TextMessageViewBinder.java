/*
 * Binds a group text message to a ChatMessageTextView that the binder creates once and reuses on
 * every bind. An outgoing binder uses only the text view. An incoming binder builds a vertical
 * container with a MessageAuthorView header and passes it to the text view. Each bind on an
 * incoming binder refreshes both the text and the author header.
 */
package com.ralvera;

import com.google.common.base.Preconditions;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.android.ui.chat.cell.ChatMessageTextView;
import com.ralvera.android.ui.groups.cell.GroupMessageViewBinder;
import com.ralvera.client.groupchat.message.RoomMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TextMessageViewBinder extends BaseMessageViewBinder {
    private static final Logger LOGGER = LoggerFactory.getLogger(TextMessageViewBinder.class);

    /**
     * Spacing for the author header: 2dp padding and a -4dp margin, both in density-independent
     * units.
     */
    private static final DimensionValue bubblePadding = DimensionValue.of(2, TypedValue.COMPLEX_UNIT_DIP);
    private static final DimensionValue bubbleMargin = DimensionValue.of(-4, TypedValue.COMPLEX_UNIT_DIP);

    private final ChatMessageTextView textView;
    /**
     * Set only by the incoming branch of the constructor; it stays null for outgoing binders, so
     * every use is guarded by the outgoing flag.
     */
    private MessageAuthorView bubbleHolder;
    private final boolean outgoing;

    public TextMessageViewBinder(Context context, boolean outgoing) {
        super();

        this.outgoing = outgoing;

        if (outgoing) {
            this.textView = new ChatMessageTextView(context, outgoing);
        } else {
            // Incoming messages get an author header above the message body
            ViewGroup container = ViewGroupFactory.createVerticalLayout(context);

            this.bubbleHolder = new MessageAuthorView(context, bubblePadding, bubbleMargin);
            container.addView(bubbleHolder.container);

            this.textView = new ChatMessageTextView(context, outgoing, container);
        }
    }

    @Override
    protected View bindView(WiperClient2 client, RoomMessage message, int position, Object extra) {
        Preconditions.checkArgument(this.outgoing == message.isIncoming());

        // The message position is passed on to the text view along with the message.
        this.textView.bindMessage(message, position);

        RoomMessageId messageId = message.getID();
        if (!this.outgoing) {
            // The header is rebound on every call so that a reused view shows the author of the
            // current message.
            this.bubbleHolder.bind(client, message.getAuthor(), messageId);
        }

        return this.textView;
    }

    @Override
    protected View getMessageView() {
        return this.textView;
    }

    @Override
    public GroupMessageViewBinder.BinderType getBinderType() {
        return GroupMessageViewBinder.BinderType.TextViewBinder;
    }
}
