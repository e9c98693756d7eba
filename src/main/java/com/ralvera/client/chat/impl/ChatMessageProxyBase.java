package com.ralvera.client.chat.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.AccountId;
import com.ralvera.FlakeId;
import com.ralvera.Timestamp;
import com.ralvera.client.attachment.Attachment;
import com.ralvera.client.attachment.Attachments;
import com.ralvera.client.callrecord.CallRecord;
import com.ralvera.client.chat.LegacyChatMessage;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.struct.TChatMessage;
import com.ralvera.core.struct.TFullAttachment;

import java.util.Collection;
import java.util.List;

/**
 * ChatMessage view of a message the server confirmed; its attachments are the stored ones with
 * the message's attachment IDs.
 */
public abstract class ChatMessageProxyBase implements LegacyChatMessage {
    protected final TChatMessage tChatMessage;
    protected final Attachments attachments;

    protected ChatMessageProxyBase(TChatMessage tChatMessage, Attachments attachments) {
        this.tChatMessage = tChatMessage;
        this.attachments = attachments;
    }

    public abstract boolean isMy();

    @Override
    public abstract AccountId getOpponentID();

    @Override
    public abstract ListenableFuture<Void> resend();

    @Override
    public abstract CallRecord getCallRecord();

    @Override
    public String getXmppID() {
        return tChatMessage.getXmppID();
    }

    @Override
    public Collection<MediaItem> getTuneItems() {
        return tChatMessage.getTunes();
    }

    @Override
    public FlakeId getID() {
        return tChatMessage.getID();
    }

    @Override
    public AccountId getAuthor() {
        return tChatMessage.getFrom();
    }

    @Override
    public String getText() {
        return tChatMessage.getText();
    }

    @Override
    public Status getStatus() {
        final Status status;

        if (tChatMessage.getStatus() == null) {
            status = Status.stored;
        } else {
            switch (tChatMessage.getStatus()) {
                case failed:
                    status = Status.send_failed;
                    break;
                case received:
                    status = Status.delivered;
                    break;
                case read:
                    status = Status.read;
                    break;
                default:
                    status = Status.stored;
                    break;
            }
        }

        return status;
    }

    @Override
    public Timestamp getTimestamp() {
        return tChatMessage.getCreated();
    }

    @Override
    public boolean isIncoming() {
        return !isMy();
    }

    @Override
    public void dismiss() {
        throw new UnsupportedOperationException("You can't dismiss messages that are on server already");
    }

    /** The stored attachments of the message; ones not stored are left out. */
    @Override
    public List<Attachment> getAttachments() {
        final ImmutableList.Builder<Attachment> result = ImmutableList.builder();

        for (TFullAttachment attachment : tChatMessage.getAttachments()) {
            final Attachment stored = attachments.get(attachment.getID());
            if (stored != null) {
                result.add(stored);
            }
        }

        return result.build();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ChatMessageProxyBase && tChatMessage.equals(((ChatMessageProxyBase) obj).tChatMessage);
    }

    @Override
    public int hashCode() {
        return tChatMessage.hashCode();
    }
}
