package com.ralvera;

import com.google.common.base.Objects;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Optional;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.client.media.MediaItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractChatMessage implements StoredChatMessage {

    private static final Logger logger = LoggerFactory.getLogger(AbstractChatMessage.class);
    private final WiperClientApi context;
    protected final PersistentChatMessage message;
    private final AttachmentsManager attachmentLookup;

    public AbstractChatMessage(WiperClientApi context, PersistentChatMessage message, AttachmentsManager attachmentLookup) {
        this.context = context;
        this.message = message;
        this.attachmentLookup = attachmentLookup;
    }

    @Override
    public final AccountId getAuthor() {
        return message.getFrom();
    }

    @Override
    public final String getText() {
        return message.getText();
    }

    @Override
    public final ChatMessage.Status getStatus() {
        ChatMessage.Status status;
        if (message.getStatus() == null) {
            status = ChatMessage.Status.stored;
        } else {
            switch (message.getStatus()) {
                case received:
                    status = ChatMessage.Status.delivered;
                    break;

                case read:
                    status = ChatMessage.Status.read;
                    break;

                default:
                    status = ChatMessage.Status.stored;
                    break;
            }
        }

        return status;
    }

    @Override
    public final Timestamp getTimestamp() {
        return message.getCreated();
    }

    @Override
    public boolean equals(Object o) {
        return (o == this) || ((o != null) && (o instanceof AbstractChatMessage) && Objects.equal(((AbstractChatMessage) o).message, message));
    }

    @Override
    public final void dismiss() {
        throw Exceptions.unsupported("You can't dismiss messages that are on server already");
    }

    @Override
    public FlakeId getID() {
        return message.getID();
    }

    @Override
    public final List<Attachment> getAttachments() {
        List<FullAttachment> uploadSources = message.getAttachments();
        List<Attachment> attachments;
        if (uploadSources == null || uploadSources.isEmpty()) {
            attachments = Collections.emptyList();
        } else {
            attachments = new ArrayList<>(uploadSources.size());
            for (FullAttachment describedAttachment : uploadSources) {
                Attachment attachment = attachmentLookup.getAttachment(describedAttachment.getID());
                if (attachment != null) {
                    attachments.add(attachment);
                } else {
                    String error = "Unable to find attachment with id " + describedAttachment.getID();
                    ErrorReporter.report(new IllegalStateException(error));
                }
            }
        }

        return attachments;
    }

    @Override
    public int hashCode() {
        return message.hashCode();
    }

    /* For received messages resend doesn't make sense */
    @Override
    public ListenableFuture<Void> resend() {
        return Futures.immediateFailedFuture(Exceptions.unsupported("You can't resend messages that are on server already"));
    }

    @Override
    public final Collection<MediaItem> getMedia() {
        return ObjectUtils.defaultIfNull(message.getTunes(), Collections.<MediaItem>emptySet());
    }

    @Override
    public final Collection<Transaction2> getTransactions() {
        return ObjectUtils.defaultIfNull(message.getTransactions(), Collections.<Transaction2>emptySet());
    }

    @Override
    public final Optional<GeoLocation2> getLocation() {
        return Optional.fromNullable(message.getLocation());
    }

}
