/*
 * Link-table row joining one chat or room message to one media item. The id is the message id and
 * the media id joined by an underscore, and the three foreign columns form a unique combination.
 * ORMLite creates and refreshes the linked rows automatically. getMediaItem and
 * createFromChatMessage expose the getter and the chat constructor as functions.
 */
package com.ralvera;

import com.google.common.base.Function;
import static com.ralvera.Checks.checkNotNull;

import com.ralvera.client.media.MediaItem;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = "message_to_mediaitem")
public class MessageToMediaItem {
    private static final Logger log = LoggerFactory.getLogger(MessageToMediaItem.class);


	public static final String MEDIA_ID_FIELD = "media_id_fk";

	public static final String ROOM_MESSAGE_ID_FK = "room_message_id_fk";
    public static final String MESSAGE_ID_FK = "message_id_fk";

    public static final Function<MessageToMediaItem, MediaItem> getMediaItem = new MediaItemGetter();


    @SuppressWarnings("unused")
	@DatabaseField(id = true)
    private String id;

    @DatabaseField(columnName = MESSAGE_ID_FK, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, uniqueCombo = true)
    private PersistentChatMessage chatMessage;
	@DatabaseField(columnName = ROOM_MESSAGE_ID_FK, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, uniqueCombo = true)
	private PersistentRoomMessage roomMessage;

    @DatabaseField(columnName = MEDIA_ID_FIELD, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, uniqueCombo = true)
    private MediaItem mediaItem;

    /**
     * No-argument constructor for ORMLite, which fills the fields when it reads a row.
     */
    public MessageToMediaItem() {}
    
    public MessageToMediaItem(PersistentChatMessage message, MediaItem mediaItem) {
    	this.chatMessage = checkNotNull(message);
    	this.mediaItem = checkNotNull(mediaItem);
    	// Only the constructors set the id; the setters below change the message link but not the
    	// id.
    	this.id = generateID(message.getID().toString(), mediaItem);
    }

	public MessageToMediaItem(PersistentRoomMessage roomMessage, MediaItem mediaItem) {
		this.roomMessage = checkNotNull(roomMessage);
		this.mediaItem = checkNotNull(mediaItem);
		this.id = generateID(roomMessage.getID().toString(), mediaItem);
	}
    
    /**
     * Example: message id 42 and media id abc give 42_abc.
     */
    private static String generateID(String messageId, MediaItem mediaItem) {
		return messageId + "_" + mediaItem.getID();
	}


	public String getId() {
        return id;
    }

    public MediaItem getMediaItem() {
        return mediaItem;
    }

	/**
	 * Uses the chat message when one is set and otherwise the room message, so one of them must be
	 * non-null.
	 */
	public long getMessageKey() {
		return chatMessage == null ? roomMessage.getPrimaryKey() : chatMessage.getPrimaryKey();
	}

	public void setChatMessage(PersistentChatMessage chatMessage) {
		this.chatMessage = chatMessage;
	}

	public void setRoomMessage(PersistentRoomMessage roomMessage) {
		this.roomMessage = roomMessage;
	}

	public final static BinaryFunction<PersistentChatMessage, MediaItem, MessageToMediaItem> createFromChatMessage =
		new BinaryFunction<PersistentChatMessage, MediaItem, MessageToMediaItem>() {
			@Override
			public MessageToMediaItem apply2(PersistentChatMessage message, MediaItem mediaItem) {
				return new MessageToMediaItem(message, mediaItem);
			}
		};

		
	@Override
	public String toString() {
		// Appends the message key and the media id to Object's default text; it goes through
		// getMessageKey, so it needs a linked message.
		long messageKey = getMessageKey();
		return super.toString() + "(" + "message_pk = " +
				messageKey + ", media_item_pk = " + mediaItem.getID() + ")";
	}

	/**
	 * Used through the static getMediaItem function to map links to their media items.
	 */
	static final class MediaItemGetter implements Function<MessageToMediaItem,MediaItem> {

	    @Override
	    public final MediaItem apply(@Nonnull MessageToMediaItem messageToMediaItem) {
	        return messageToMediaItem.getMediaItem();
	    }
	}
}
