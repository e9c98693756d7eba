/*
 * Binds a room message's media row to one reusable ChatMessageMediaView. The constructor's
 * direction flag decides whether the media view is wrapped in a vertical layout under a
 * MessageAuthorView row. bindView reads the MediaItem from the row payload and, when there is an
 * author row, starts the author lookup. It returns the same view each time.
 */
package com.ralvera;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.android.ui.chat.cell.ChatMessageMediaView;
import com.ralvera.android.ui.groups.cell.GroupMessageViewBinder;
import com.ralvera.client.groupchat.message.RoomMessage;
import com.ralvera.client.media.MediaItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MediaMessageViewBinder extends BaseMessageViewBinder {
    private static final Logger LOG = LoggerFactory.getLogger(MediaMessageViewBinder.class);

    private static final DimensionValue AUTHOR_PADDING = DimensionValue.of(2, TypedValue.COMPLEX_UNIT_DIP);
    private static final DimensionValue AUTHOR_MARGIN =  DimensionValue.of(2, TypedValue.COMPLEX_UNIT_DIP);

    private final boolean outgoing;
    private final ChatMessageMediaView mediaView;

    /**
     * Assigned only when outgoing is false, and used only in that case.
     */
    private MessageAuthorView authorBinder;

    public MediaMessageViewBinder(final Context context, final boolean outgoing) {
        super();
        this.outgoing = outgoing;
        if (outgoing) {
            mediaView = new ChatMessageMediaView(context, outgoing);
        } else {
            final ViewGroup verticalLayout = ViewGroupFactory.createVerticalLayout(context);

            authorBinder = new MessageAuthorView(context, AUTHOR_PADDING, AUTHOR_MARGIN);
            verticalLayout.addView(authorBinder.container);

            this.mediaView = new ChatMessageMediaView(context, outgoing, verticalLayout);
        }

    }

    @Override
    protected final View bindView(final WiperClient2 viewState, final RoomMessage message, final int position, final Object payload) {
        // The binder's outgoing flag must equal message.isIncoming().
        Preconditions.checkArgument(this.outgoing == message.isIncoming());
        // Rejects any row whose payload is not a MediaItem, such as the text row of the same
        // message, so the cast below holds.
        Preconditions.checkInstanceOf(MediaItem.class, payload);

        final MediaItem mediaItem = (MediaItem) payload;

        // The whole message is passed as well, not only the MediaItem.
        mediaView.bindMessage(message, mediaItem);

        final RoomMessageId messageId = message.getID();
        // Outgoing binders have no author row, so they skip this step.
        if (!this.outgoing) {
            authorBinder.bind(viewState, message.getAuthor(), messageId);
        }
        return this.mediaView;
    }

    @Override
    public final GroupMessageViewBinder.BinderType getBinderType() {
        return GroupMessageViewBinder.BinderType.MediaViewBinder;
    }

    @Override
    protected final View getMessageView() {
        return mediaView;
    }

}
