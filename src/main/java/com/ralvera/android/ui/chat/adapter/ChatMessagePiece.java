/*
 * Pairs a stored chat message with one item of its content and classifies that item into a
 * DataType when built. The static combiner and messageExtractor wrap the pairing and unpairing as
 * functions. hasMessageId builds a predicate that matches pieces belonging to a given message.
 * Each piece reports its parent message's timestamp, so all pieces of one message share it.
 */
package com.ralvera.android.ui.chat.adapter;

import com.ralvera.Attachment;
import com.ralvera.BinaryFunction;
import com.ralvera.CallRecord;
import com.ralvera.ContentSource;
import com.ralvera.FlakeId;
import com.google.common.base.Function;
import com.ralvera.GeoLocation2;
import com.google.common.base.Predicate;
import com.ralvera.StoredChatMessage;
import com.ralvera.Timestamp;
import com.ralvera.Transaction2;
import com.ralvera.client.media.MediaItem;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;

public class ChatMessagePiece implements ContentSource
{
    //region Properties
    public final StoredChatMessage message;
    /**
     * Raw content item; `type` is derived from it.
     */
    public final Object data;
    public final DataType type;
    //endregion

    //region Construction
    private ChatMessagePiece(StoredChatMessage message, Object data) {
        this.message = message;
        this.data = data;

        // Construction fails with IllegalArgumentException for unsupported data, including null,
        // since instanceof is false for null.
        this.type = DataType.detect(data);
    }

    public static ChatMessagePiece create(StoredChatMessage message, Object data) {
        return new ChatMessagePiece(message, data);
    }
    //endregion

    public enum DataType
    {
        TextMessage,
        Attachment,
        CallRecord,
        Media,
        Bitcoin,
        Geoloc;

        /**
         * The first matching check wins, so an object of several listed types is classified by the
         * earliest one; CharSequence comes first.
         */
        public static DataType detect(Object data) {
            if (data instanceof CharSequence) {
                return TextMessage;

            } else if (data instanceof Attachment) {
                return Attachment;

            } else if (data instanceof CallRecord) {
                return CallRecord;

            } else if (data instanceof MediaItem) {
                return Media;

            } else if (data instanceof Transaction2) {
                return Bitcoin;

            } else if (data instanceof GeoLocation2) {
                return Geoloc;

            } else {
                throw new IllegalArgumentException("Unknown type of data " + data);
            }
        }
    }

    /**
     * Function form of create, for code that combines a message with each of its data items.
     */
    public static final BinaryFunction<StoredChatMessage, Object, ChatMessagePiece> combiner =
            new BinaryFunction<StoredChatMessage, Object, ChatMessagePiece>() {
                @Override
                public ChatMessagePiece apply2(StoredChatMessage message, Object data) {
                    return ChatMessagePiece.create(message, data);
                }
            };


    public static final Function<ChatMessagePiece, StoredChatMessage> messageExtractor =
            new Function<ChatMessagePiece, StoredChatMessage>() {
                @Nullable
                @Override
                public StoredChatMessage apply(ChatMessagePiece item) {
                    return item.message;
                }
            };

    /**
     * Sources that are not pieces never match. ObjectUtils.equals accepts null on either side, so
     * a null messageId matches pieces whose message ID is null.
     */
    public static Predicate<ContentSource> hasMessageId(final FlakeId messageId) {
        return new Predicate<ContentSource>() {
            @Override
            public boolean apply(ContentSource source) {
                if (source instanceof ChatMessagePiece) {
                    ChatMessagePiece piece = (ChatMessagePiece) source;
                    return ObjectUtils.equals(messageId, piece.message.getID());
                } else {
                    return false;
                }
            }
        };
    }

    @Override
    public Timestamp getTimestamp() {
        // Uses the whole message's timestamp, so every piece of one message reports the same
        // value.
        return message.getTimestamp();
    }

}
