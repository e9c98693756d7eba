/*
 * ORMLite entity for the room_messages table that extends TRoomMessage with a generated key and
 * three foreign-key links. createFrom copies the scalar fields and builds linked attachment and
 * media rows that point back at the new entity. toTRoomMessage copies them out again and rebuilds
 * the tune and attachment from those rows. The static Function constants expose these conversions
 * and accessors for Guava-style transforms, and isomorphism joins both directions into one
 * Converter. Neither conversion reads or writes undeliveredAttachment.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.struct.TRoomMessage;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@DatabaseTable(tableName = "room_messages")
@EqualsAndHashCode(callSuper = true) @ToString(callSuper = true)
public class PersistentRoomMessage extends TRoomMessage {
    /**
     * Column name of the generated primary key, public so that queries can name it.
     */
    public static final String FIELD_KEY = "key";
    public static final ToTRoomMessage toTRoomMessage = new ToTRoomMessage();
    public static final FromTRoomMessage create = new FromTRoomMessage();
    /**
     * The first function, create, fits the TRoomMessage to PersistentRoomMessage direction of the
     * declared type; toTRoomMessage goes back.
     */
    public static final Converter<TRoomMessage, PersistentRoomMessage> isomorphism =
            Converters.ofFunctions(create, toTRoomMessage);
    public static final Function<PersistentRoomMessage, Long> getPrimaryKey = new GetPrimaryKey();
    public static final Function<PersistentRoomMessage, MessageToMediaItem> getMessageToMediaItem = new GetMessageToMediaItem();
    public static final Function<PersistentRoomMessage, StoredAttachment> getPersistentAttachments = new GetPersistentAttachment();
    public static final Function<PersistentRoomMessage, PersistentUploadData> getUndeliveredAttachments = new GetUndeliveredAttachment();

    /**
     * The database assigns this on insert, so it stays 0 until the row is saved. useGetSet makes
     * ORMLite go through the Lombok accessors.
     */
    @Getter @Setter
    @DatabaseField(generatedId = true, columnName = FIELD_KEY, useGetSet = true)
    private long primaryKey;

    /**
     * Loaded with the row because of foreignAutoRefresh. It is set only through its setter, never
     * by createFrom.
     */
    @Getter @Setter
    @DatabaseField(columnName = "undelivered_attachment_fk", foreign = true, foreignAutoRefresh = true)
    private PersistentUploadData undeliveredAttachment;

    /**
     * Filled by createFrom when the source message has an attachment; toTRoomMessage turns it back
     * into a FullAttachment.
     */
    @Getter @Setter
    @DatabaseField(columnName = "persistent_attachment_fk", foreign = true, foreignAutoRefresh = true)
    private StoredAttachment persistentAttachment;

    /**
     * Has no setter; only createFrom assigns it, when the source message carries a tune.
     */
    @Getter
    @DatabaseField(columnName = "persistent_media_fk", foreign = true, foreignAutoRefresh = true)
    private MessageToMediaItem messageToMediaItem;


    /**
     * The result has not been saved yet, so its primaryKey is 0 and its linked rows are not stored
     * either.
     */
    public static PersistentRoomMessage createFrom(TRoomMessage message) {
        PersistentRoomMessage result = new PersistentRoomMessage();

        result.setID(message.getID());
        result.setRoomID(message.getRoomID());
        result.setLocalID(message.getLocalID());
        result.setCreated(message.getCreated());
        result.setType(message.getType());
        result.setFrom(message.getFrom());
        result.setDataType(message.getDataType());
        result.setTargetMemberID(message.getTargetMemberID());
        result.setTargetMemberRole(message.getTargetMemberRole());
        result.setTargetRoomName(message.getTargetRoomName());
        result.setText(message.getText());
        result.setLocation(message.getLocation());

        // Need to set ref (FK) for relation in opposite direction
        for (FullAttachment attachment : Optional.fromNullable(message.getAttachment()).asSet()) {
            // The new entity is passed in so that the attachment row refers back to this message.
            result.persistentAttachment = StoredAttachment.create(result).apply(attachment);
        }

        for (MediaItem item : Optional.fromNullable(message.getTune()).asSet()) {
            // The link row holds both this message and the media item, so the item can be restored
            // as the tune.
            result.messageToMediaItem = new MessageToMediaItem(result, item);
        }

        return result;
    }

    /**
     * Builds a plain TRoomMessage rather than returning this, so the result carries none of the
     * persistence fields.
     */
    public TRoomMessage toTRoomMessage() {
        TRoomMessage result = new TRoomMessage();
        result.setID(getID());
        result.setRoomID(getRoomID());
        result.setLocalID(getLocalID());
        result.setCreated(getCreated());
        result.setType(getType());
        result.setFrom(getFrom());
        result.setDataType(getDataType());
        result.setTargetMemberID(getTargetMemberID());
        result.setTargetMemberRole(getTargetMemberRole());
        result.setTargetRoomName(getTargetRoomName());
        result.setText(getText());
        result.setLocation(getLocation());

        // Tune is null when no media link row exists.
        result.setTune(Optional.fromNullable(messageToMediaItem)
                .transform(MessageToMediaItem.getMediaItem).orNull());

        // Attachment is null when no stored attachment row exists.
        result.setAttachment(Optional.fromNullable(persistentAttachment)
                .transform(StoredAttachment.toFullAttachment).orNull());

        return result;
    }

    /**
     * Untyped form of toTRoomMessage; any input that is not a PersistentRoomMessage fails with a
     * ClassCastException.
     */
    static final class ToTRoomMessage implements Function {
        @Override
        public Object apply(Object input) {
            return ((PersistentRoomMessage) input).toTRoomMessage();
        }
    }

    /**
     * Untyped form of createFrom; the input must be a TRoomMessage.
     */
    static final class FromTRoomMessage implements Function {
        @Override
        public Object apply(Object input) {
            return PersistentRoomMessage.createFrom((TRoomMessage) input);
        }
    }

    static final class GetPrimaryKey implements Function<PersistentRoomMessage, Long> {
        @Override
        public Long apply(@Nonnull PersistentRoomMessage input) {
            // Unboxes nothing: the key is boxed, and an unsaved entity gives 0.
            return input.getPrimaryKey();
        }
    }

    static final class GetMessageToMediaItem implements Function<PersistentRoomMessage, MessageToMediaItem> {
        @Override
        public MessageToMediaItem apply(@Nonnull PersistentRoomMessage input) {
            return input.getMessageToMediaItem();
        }
    }

    static final class GetPersistentAttachment implements Function<PersistentRoomMessage, StoredAttachment> {
        @Override
        public StoredAttachment apply(@Nonnull PersistentRoomMessage input) {
            return input.getPersistentAttachment();
        }
    }

    static final class GetUndeliveredAttachment implements Function<PersistentRoomMessage, PersistentUploadData> {
        @Override
        public PersistentUploadData apply(@Nonnull PersistentRoomMessage input) {
            return input.getUndeliveredAttachment();
        }
    }
}
