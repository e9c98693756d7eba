/*
 * Binds a group voice-note message to a ChatMessageVoiceNoteView created once per binder. The
 * constructor picks the layout by direction and, for incoming messages, adds a MessageAuthorView
 * header in a vertical container. bindView passes the message and its attachment to the voice-note
 * view, then refreshes the author header when one exists.
 */
package com.ralvera;

import com.google.common.base.Preconditions;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.android.ui.chat.cell.ChatMessageVoiceNoteView;
import com.ralvera.android.ui.groups.cell.GroupMessageViewBinder;
import com.ralvera.client.groupchat.message.RoomMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VoiceNoteMessageViewBinder extends BaseMessageViewBinder {
    private static final Logger LOGGER = LoggerFactory.getLogger(VoiceNoteMessageViewBinder.class);

    private static final DimensionValue bubblePadding = DimensionValue.of(2, TypedValue.COMPLEX_UNIT_DIP);
    /**
     * Header spacing matches the text binder: 2dp padding and a -4dp margin.
     */
    private static final DimensionValue bubbleMargin = DimensionValue.of(-4, TypedValue.COMPLEX_UNIT_DIP);

    private final ChatMessageVoiceNoteView voiceNoteView;
    /**
     * Null for outgoing binders, because only the incoming branch of the constructor creates it.
     */
    private MessageAuthorView bubbleHolder;
    private final boolean outgoing;

    public VoiceNoteMessageViewBinder(Context context, boolean outgoing) {
        super();

        this.outgoing = outgoing;

        if (outgoing) {
            this.voiceNoteView = new ChatMessageVoiceNoteView(context, outgoing);
        } else {
            // Incoming messages get an author header above the message body
            ViewGroup container = ViewGroupFactory.createVerticalLayout(context);

            this.bubbleHolder = new MessageAuthorView(context, bubblePadding, bubbleMargin);
            container.addView(bubbleHolder.container);

            this.voiceNoteView = new ChatMessageVoiceNoteView(context, outgoing, container);
        }
    }

    @Override
    protected View bindView(WiperClient2 client, RoomMessage message, int newSize, Object payload) {
        Preconditions.checkArgument(this.outgoing == message.isIncoming());
        // A voice note without an attachment is rejected with IllegalArgumentException before
        // anything is bound, because the get() below needs the value.
        Preconditions.checkArgument(message.getAttachment().isPresent());

        this.voiceNoteView.bind(message, message.getAttachment().get());

        RoomMessageId messageId = message.getID();
        // Outgoing binders skip this step, since they have no header to fill.
        if (!this.outgoing) {
            this.bubbleHolder.bind(client, message.getAuthor(), messageId);
        }

        return this.voiceNoteView;
    }

    @Override
    protected View getMessageView() {
        return this.voiceNoteView;
    }

    @Override
    public GroupMessageViewBinder.BinderType getBinderType() {
        return GroupMessageViewBinder.BinderType.VoiceNoteViewBinder;
    }

}
