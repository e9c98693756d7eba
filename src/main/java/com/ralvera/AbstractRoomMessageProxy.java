/*
 * Wraps a TRoomMessage as a read-only RoomMessage. Most getters hand back the wrapped message's
 * fields directly. Status and type are mapped onto the client enums, and an attachment is resolved
 * by its ID through the AttachmentsManager. Equality and hashing depend only on the wrapped
 * message. Dismissing or resending the message always throws.
 */
package com.ralvera;

import com.google.common.base.Objects;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.client.groupchat.message.RoomMessage;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.struct.MessageDeliveryStatus;
import com.ralvera.core.struct.TRoomMessage;
import com.ralvera.core.struct.TRoomMessageData;

import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Implementation of partially RoomMessage api
 */
@ToString(of = "message")
@RequiredArgsConstructor
public abstract class AbstractRoomMessageProxy implements RoomMessage {
    public final TRoomMessage message;
    /**
     * Turns the attachment ID stored in the message into the Attachment returned by getAttachment.
     */
    private final AttachmentsManager attachmentResolver;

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
        // Checks run in order: read becomes read, received becomes delivered, and any other status
        // falls to the ID check. For example, a message with status null and a server ID gives
        // stored, while the same message with no ID gives sending.
        return message.getStatus() == MessageDeliveryStatus.read ?
                ChatMessage.Status.read : (
                message.getStatus() == MessageDeliveryStatus.received ?
                        ChatMessage.Status.delivered : (
                        message.getID() == null ? ChatMessage.Status.sending :
                                ChatMessage.Status.stored));
    }

    @Override
    public final Timestamp getTimestamp() {
        return message.getCreated();
    }

    @Override
    public boolean equals(Object other) {
        // Two proxies are equal when their wrapped messages are equal, whatever their resolver or
        // concrete subclass; instanceof already rules out null.
        return other == this || (other != null && other instanceof AbstractRoomMessageProxy &&
                Objects.equal(((AbstractRoomMessageProxy) other).message, message));
    }

    @Override
    public final void dismiss() {
        // Proxied room messages always come from the server, so dismissing them here is rejected
        // instead of ignored.
        throw Exceptions.unsupported("message already delivered can not be dismissed");
    }

    @Override
    public final String getLocalID() {
        return message.getLocalID();
    }

    @Override
    public RoomMessageId getID() {
        // Not final, so a subclass may supply the ID some other way; the result is null while the
        // message has no server ID.
        return message.getID();
    }

    @Override
    public final Type getType() {
        Type result;

        // Only two wire types are mapped: message becomes user and event becomes service. Any
        // other constant throws instead of picking a default.
        switch (message.getType()) {
            case message:
                result = Type.user;
                break;
            case event:
                result = Type.service;
                break;
            default:
                throw Exceptions.unsupported("unknown message type");
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Matches equals, which also compares only the wrapped message.
        return message.hashCode();
    }

    @Override
    public final TRoomMessageData.Type getPayloadType() {
        return message.getDataType();
    }

    @Override
    public final FlakeId getRoomID() {
        return message.getRoomID();
    }

    @Override
    public final Optional<MediaItem> getMediaItem() {
        return Optional.fromNullable(message.getTune());
    }

    @Override
    public final Optional<Attachment> getAttachment() {
        // Only the embedded attachment's ID is used; the returned Attachment comes from the
        // resolver, not from the message. A message with no attachment gives absent.
        return Optional.fromNullable(message.getAttachment()).transform(new Function<FullAttachment, Attachment>() {
            @Override
            public Attachment apply(FullAttachment input) {
                return attachmentResolver.getAttachment(input.getID());
            }
        });
    }

    @Override
    public final Optional<GeoLocation2> getLocation() {
        return Optional.fromNullable(message.getLocation());
    }

    @Override
    public final ListenableFuture<Void> getSendFuture() {
        // A proxied message has no pending send, so no future exists to return.
        throw Exceptions.unsupported("already delivered message can not be resent");
    }
}
