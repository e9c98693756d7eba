/*
 * An ORMLite link row joining one chat message to one media item. Its string key is built from
 * both IDs, and uniqueCombo on the two foreign columns keeps a pair from being stored twice. The
 * static getMediaItem and create functions let Guava transforms read the item from a link or build
 * links from a message and an item.
 */
package com.ralvera.client.cache.store;

import com.google.common.base.Function;
import com.ralvera.client.media.MediaItem;
import com.ralvera.utils.Function2;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Persistent connection of media items with chat messages

@DatabaseTable(tableName = "message_to_mediaitem")
public class MessageToMediaItem {

    /**
     * Column names used in the field annotations below.
     */
    public static final String MESSAGE_ID_FK = "message_id_fk";
    public static final String MEDIA_ID_FIELD = "media_id_fk";

    private static final Logger log = LoggerFactory.getLogger(MessageToMediaItem.class);

    /**
     * Key built as "<messageID>_<mediaID>"; for example, message "m1" and item "t9" give "m1_t9".
     * Only the two-argument constructor sets it.
     */
    @DatabaseField(id = true)
    private String id;

    /**
     * foreignAutoCreate has ORMLite insert the message when it is new, and foreignAutoRefresh
     * loads it when the link is read. Together with the media column it forms the unique pair.
     */
    @DatabaseField( columnName = MESSAGE_ID_FK
                  , foreign = true
                  , foreignAutoCreate = true
                  , foreignAutoRefresh = true
                  , uniqueCombo = true )
    private PersistentChatMessage chatMessage;

    @DatabaseField( columnName = MEDIA_ID_FIELD
                  , foreign = true
                  , foreignAutoCreate = true
                  , foreignAutoRefresh = true
                  , uniqueCombo = true )
    private MediaItem mediaItem;

    /**
     * No-argument constructor used by ORMLite to create objects from rows.
     */
    public MessageToMediaItem() {}

    public MessageToMediaItem( PersistentChatMessage chatMessage, MediaItem mediaItem ) {
        // Nulls are rejected here before generateID uses them, so a built link always holds both
        // sides and an ID.
        this.chatMessage = Validate.notNull(chatMessage);
        this.mediaItem = Validate.notNull(mediaItem);
        this.id = generateID(chatMessage, mediaItem);
    }

    private static String generateID( PersistentChatMessage chatMessage, MediaItem mediaItem ) {
        return chatMessage.getID() + "_" + mediaItem.getID();
    }

    @Override
    public String toString() {
        // Calls methods on both references, so it needs a link whose message and item are set.
        return super.toString() + "(chat_message_pk = " + chatMessage.getPrimaryKey() +
                ", media_item_pk = " + mediaItem.getID() + ")";
    }

    public String getId() {
        return id;
    }

    public MediaItem getMediaItem() {
        return mediaItem;
    }

    /**
     * Changes only the message reference; the stored id is not rebuilt from the new message.
     */
    public void setChatMessage( PersistentChatMessage chatMessage ) {
        this.chatMessage = chatMessage;
    }

    // *************************************************************************
    // S T A T I C
    // *************************************************************************

    public static final Function<MessageToMediaItem, MediaItem> getMediaItem = new GetMediaItem();

    /**
     * Takes the message first and the item second, so binding the message leaves a one-argument
     * function over media items.
     */
    public static final Function2<PersistentChatMessage, MediaItem, MessageToMediaItem> create = new Create();

    // =========================================================================
    // C L A S S E S

    // Function to get MessageToMediaItem's MediaItem
    private static class GetMediaItem implements Function<MessageToMediaItem, MediaItem> {

        @Override
        public MediaItem apply( MessageToMediaItem input ) {
            return input.getMediaItem();
        }
    }

    // Function wrapper for the constructor
    private static class Create implements Function2<PersistentChatMessage, MediaItem, MessageToMediaItem> {

        @Override
        public MessageToMediaItem apply( PersistentChatMessage left, MediaItem right ) {
            return new MessageToMediaItem(left, right);
        }
    }
}
