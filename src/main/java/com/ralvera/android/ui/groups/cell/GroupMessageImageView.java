/*
 * Image cell for group chat messages that reuses the shared chat image view and only changes how
 * an attachment preview is keyed: room ID, message ID (or local ID), attachment ID and preview ID
 * together pick the preview.
 */
package com.ralvera.android.ui.groups.cell;

import android.content.Context;
import android.view.ViewGroup;

import com.ralvera.Attachment;
import com.google.common.base.Supplier;
import com.ralvera.android.app.images.WiperPreview;
import com.ralvera.android.ui.chat.cell.ChatMessageBaseView;
import com.ralvera.android.ui.chat.cell.ChatMessageImageViewBase;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.client.groupchat.message.RoomMessage;

public final class GroupMessageImageView extends ChatMessageImageViewBase {

    public GroupMessageImageView(Context context, boolean shouldAlignRight, ChatMessageBaseView.FileLoaderFactory factory,
            Supplier clientProvider) {
        super(context, shouldAlignRight, factory, clientProvider);
    }

    /**
     * Variant that also hands a root view to the base class; both constructors only forward their
     * arguments.
     */
    public GroupMessageImageView(Context context, boolean shouldAlignRight, ChatMessageBaseView.FileLoaderFactory factory,
            Supplier clientProvider, ViewGroup rootView) {
        super(context, shouldAlignRight, factory, clientProvider, rootView);
    }

    @Override
    public final WiperPreview createPreview(ChatMessage message, Attachment attachment, Attachment.AttachmentPreview preview) {
        // The message must be a RoomMessage; any other ChatMessage makes this cast throw
        // ClassCastException, so this cell is only fit for group messages.
        RoomMessage groupMessage = (RoomMessage) message;
        // A message without an ID falls back to its getLocalID() value as the preview key, so
        // previews still resolve before an ID exists.
        return groupMessage.getID() == null
                ? WiperPreview.create(groupMessage.getRoomID(), groupMessage.getLocalID(), attachment.getID(), preview.getID())
                : WiperPreview.create(groupMessage.getRoomID(), groupMessage.getID(), attachment.getID(), preview.getID());
    }
}
