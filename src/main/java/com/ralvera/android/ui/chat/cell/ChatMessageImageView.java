/*
 * Image attachment cell that reuses ChatMessageImageViewBase and only supplies how a preview key
 * is made: WiperPreview built from the sender ID, message ID, attachment ID and preview ID.
 */
package com.ralvera.android.ui.chat.cell;

import android.content.Context;

import com.ralvera.Attachment;
import com.google.common.base.Supplier;
import com.ralvera.StoredChatMessage;
import com.ralvera.android.app.images.WiperPreview;
import com.ralvera.client.chat.ChatMessage;

public final class ChatMessageImageView extends ChatMessageImageViewBase {

    public ChatMessageImageView(Context context, boolean outgoing, FileLoaderFactory fileLoaderFactory, Supplier drawableProvider) {
        super(context, outgoing, fileLoaderFactory, drawableProvider);
    }

    @Override
    public final WiperPreview createPreview(ChatMessage message, Attachment image, final Attachment.AttachmentPreview preview) {
        // Precondition: the message must be a StoredChatMessage, or this cast throws
        // ClassCastException.
        final StoredChatMessage storedMessage = (StoredChatMessage) message;
        return WiperPreview.create(storedMessage.getSenderID(), storedMessage.getID(), image.getID(),
                preview.getID());
    }

}
