/*
 * Pairs a room message with a single payload to form one list row, so one message can produce
 * several rows. FACTORY and of build rows, and MESSAGE_GETTER reads the message back out of a row;
 * for example, GroupMessageAdapter.getRoomMessage uses it.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.ralvera.client.groupchat.message.RoomMessage;

import javax.annotation.Nullable;

public class MessageItem implements ContentSource {
    /**
     * The two-argument form lets MessageToItemsFunction bind the message first and then map each
     * payload to a row.
     */
    public static final BinaryFunction<RoomMessage, Object, MessageItem> FACTORY = new BinaryFunction<RoomMessage, Object, MessageItem>() {
        @Override
        public MessageItem apply2(final RoomMessage message, final Object payload) {
            return MessageItem.of(message, payload);
        }
    };

    public static MessageItem of(final RoomMessage message, final Object payload) {
        return new MessageItem(message, payload);
    }

    public static final Function<MessageItem, RoomMessage> MESSAGE_GETTER = new Function<MessageItem, RoomMessage>() {
        @Nullable
        @Override
        public RoomMessage apply(MessageItem input) {
            return input.message;
        }
    };

    final RoomMessage message;
    /**
     * Null for service messages. Otherwise it is the Spanned text, the attachment, the media item
     * or the location value that this row shows.
     */
    final Object payload;

    private MessageItem(final RoomMessage message, final Object payload) {
        this.message = message;
        this.payload = payload;
    }

    /**
     * The message's timestamp, so several rows from one message all share that timestamp.
     */
    @Override
    public final Timestamp getTimestamp() {
        return message.getTimestamp();
    }
}
