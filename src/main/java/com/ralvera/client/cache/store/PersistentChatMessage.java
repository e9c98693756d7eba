/*
 * An ORMLite chat message entity that extends TChatMessage. It adds a long key generated by the
 * local database and three eagerly loaded child collections: undelivered uploads, persisted
 * attachments and message-to-media links. createFrom copies a TChatMessage field by field,
 * requires an ID, turns attachments into PersistentAttachment rows that point back at the new
 * message, and builds one MessageToMediaItem per tune. toTChatMessage reverses this, taking tunes
 * from the link rows rather than the inherited tunes field. equals and hashCode add the key and
 * all three collections to the inherited comparison.
 */
package com.ralvera.client.cache.store;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.struct.TChatMessage;
import com.ralvera.utils.MoreFunctions;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable( tableName = "chat_messages" )
public class PersistentChatMessage extends TChatMessage {

    /**
     * Column name of the generated primary key.
     */
    public static final String FIELD_KEY = "key";

    private static final Logger log = LoggerFactory.getLogger(PersistentChatMessage.class);

    // Field is generated in local database
    @DatabaseField( columnName = FIELD_KEY, generatedId = true, useGetSet = true )
    private long primaryKey;

    /**
     * Empty defaults keep the getters from returning null on objects not loaded from the database.
     * A maxEagerLevel of 2 lets nested children, such as attachment previews, load as well.
     */
    @ForeignCollectionField(eager = true, maxEagerLevel = 2, orderColumnName = "uri")
    private Collection<PersistentUploadData> undeliveredAttachments = Collections.emptySet();
    /**
     * Attachments come back ordered by their id column.
     */
    @ForeignCollectionField( eager = true, maxEagerLevel = 2, orderColumnName = "id" )
    private Collection<PersistentAttachment> persistentAttachments = Collections.emptySet();

    // Eager loading
    @ForeignCollectionField( eager = true, maxEagerLevel = 2, orderColumnName = "id" )
    private Collection<MessageToMediaItem> messageToMediaItems = Collections.emptyList();

    public TChatMessage toTChatMessage() {
        TChatMessage result = new TChatMessage();
        // Each stored attachment is turned back into a TFullAttachment in a new list.
        result.setAttachments(Lists.newArrayList(Iterables.transform(persistentAttachments, PersistentAttachment.toFullAttachment)));
        result.setCreated(getCreated());
        result.setExpireAt(getExpireAt());
        result.setFrom(getFrom());
        result.setID(getID());
        result.setStatus(getStatus());
        result.setText(getText());
        result.setTo(getTo());
        result.setWhisper(isWhisper());
        result.setXmppID(getXmppID());
        result.setCallRecord(getCallRecord());

        // Tunes are rebuilt from the link rows, and links whose media item is null are dropped.
        // For example, links to t1, null and t2 give [t1, t2] as a list that cannot be changed.
        result.setTunes(       FluentIterable.from(messageToMediaItems)
                .transform(MessageToMediaItem.getMediaItem)
                .filter(Predicates.<MediaItem>notNull())
                .toList());

        return result;
    }

    public static PersistentChatMessage createFrom( TChatMessage source ) {
        PersistentChatMessage result = new PersistentChatMessage();
        result.setCreated(source.getCreated());
        result.setExpireAt(source.getExpireAt());
        result.setFrom(source.getFrom());
        // An ID is required: Validate.notNull throws NullPointerException when it is missing, and
        // the link IDs built below depend on it.
        result.setID(Validate.notNull(source.getID()));
        result.setStatus(source.getStatus());
        result.setText(source.getText());
        result.setTo(source.getTo());
        result.setWhisper(source.isWhisper());
        result.setXmppID(source.getXmppID());
        result.setCallRecord(source.getCallRecord());

        // The bound function sets each new attachment's chatMessage to result, and copyOf builds
        // them all right away.
        result.persistentAttachments = ImmutableList.copyOf(Collections2.transform(source.getAttachments(),
                PersistentAttachment.create(result)));

        // Must run after setID, because each MessageToMediaItem builds its key from this message's
        // ID.
        result.messageToMediaItems = generateMessageToMediaItems(source.getTunes(), result);

        // The inherited tunes field is also filled, although toTChatMessage reads tunes only from
        // messageToMediaItems.
        result.setTunes(source.getTunes());

        return result;
    }

    private static Collection<MessageToMediaItem> generateMessageToMediaItems(
            final Collection<MediaItem> mediaItems, final PersistentChatMessage message
    ) {
        // One link per media item, in source order, each tied to message. A null collection makes
        // Collections2.transform throw NullPointerException.
        return ImmutableList.copyOf(
                Collections2.transform(
                        mediaItems,
                        MoreFunctions.bind(MessageToMediaItem.create, message)
                )
        );
    }

    public Collection<MessageToMediaItem> getMessageToMediaItems() {
        return messageToMediaItems;
    }

    public Collection<PersistentAttachment> getPersistentAttachments() {
        return persistentAttachments;
    }

    public long getPrimaryKey() {
        return primaryKey;
    }

    public Collection<PersistentUploadData> getUndeliveredAttachments() {
        return undeliveredAttachments;
    }

    @Override
    public boolean canEqual( Object other ) {
        return other instanceof PersistentChatMessage;
    }

    @Override
    public boolean equals( Object o ) {
        if (o == this) return true;
        if (!(o instanceof PersistentChatMessage)) return false;
        final PersistentChatMessage other = (PersistentChatMessage) o;
        if (!other.canEqual((Object) this)) return false;
        if (!super.equals(o)) return false;
        // The generated key takes part in equality, so an unsaved copy with key 0 differs from the
        // same message once it is stored.
        if (this.getPrimaryKey() != other.getPrimaryKey()) return false;
        final Collection<PersistentUploadData> this$undeliveredAttachments = this.getUndeliveredAttachments();
        final Collection<PersistentUploadData> other$undeliveredAttachments = other.getUndeliveredAttachments();
        if (this$undeliveredAttachments == null ? other$undeliveredAttachments != null : !this$undeliveredAttachments
                .equals(other$undeliveredAttachments)) {
            return false;
        }
        final Collection<PersistentAttachment> this$persistentAttachments = this.getPersistentAttachments();
        final Collection<PersistentAttachment> other$persistentAttachments = other.getPersistentAttachments();
        if (this$persistentAttachments == null ? other$persistentAttachments != null : !this$persistentAttachments
                .equals(other$persistentAttachments)) {
            return false;
        }
        final Collection<MessageToMediaItem> this$messageToMediaItems = this.getMessageToMediaItems();
        final Collection<MessageToMediaItem> other$messageToMediaItems = other.getMessageToMediaItems();
        if (this$messageToMediaItems == null ? other$messageToMediaItems != null : !this$messageToMediaItems.equals
                (other$messageToMediaItems))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode() + 31;
        final long $primaryKey = this.getPrimaryKey();
        // Folds the 64-bit key into an int by XOR of its high and low halves; key 5 contributes 5.
        result = result * 31 + (int) ($primaryKey >>> 32 ^ $primaryKey);
        final Collection<PersistentUploadData> $undeliveredAttachments = this.getUndeliveredAttachments();
        result = result * 31 + ($undeliveredAttachments == null ? 0 : $undeliveredAttachments.hashCode());
        final Collection<PersistentAttachment> $persistentAttachments = this.getPersistentAttachments();
        result = result * 31 + ($persistentAttachments == null ? 0 : $persistentAttachments.hashCode());
        final Collection<MessageToMediaItem> $messageToMediaItems = this.getMessageToMediaItems();
        result = result * 31 + ($messageToMediaItems == null ? 0 : $messageToMediaItems.hashCode());
        return result;
    }

    public void setPersistentAttachments( Collection<PersistentAttachment> persistentAttachments ) {
        this.persistentAttachments = persistentAttachments;
    }

    /**
     * Because the key field is declared with useGetSet, ORMLite reads and writes it through
     * getPrimaryKey and setPrimaryKey, so these accessors must keep their names.
     */
    public void setPrimaryKey( long primaryKey ) {
        this.primaryKey = primaryKey;
    }

    public void setUndeliveredAttachments( Collection<PersistentUploadData> undeliveredAttachments ) {
        this.undeliveredAttachments = undeliveredAttachments;
    }

    @Override
    public String toString() {
        return "PersistentChatMessage(super=" + super.toString() + ", primaryKey=" + getPrimaryKey() + ", " +
                "undeliveredAttachments=" + getUndeliveredAttachments() + ", persistentAttachments=" + getPersistentAttachments() + ", " +
                "messageToMediaItems=" + getMessageToMediaItems() + ")";
    }

    // =========================================================================
    // C L A S S E S

    private static class ToTChatMessage implements Function<PersistentChatMessage, TChatMessage> {

        @Override
        public TChatMessage apply( PersistentChatMessage input ) {
            return input.toTChatMessage();
        }
    }

    private static class FromTChatMessage implements Function<TChatMessage, PersistentChatMessage> {

        @Override
        public PersistentChatMessage apply( TChatMessage input ) {
            return createFrom(input);
        }
    }

    private static class GetMessageToMediaItems implements Function<PersistentChatMessage, Collection<? extends MessageToMediaItem>> {

        @Override
        public Collection<MessageToMediaItem> apply( PersistentChatMessage input ) {
            return input.getMessageToMediaItems();
        }
    }

    private static class GetPersistentAttachments implements Function<PersistentChatMessage, Collection<? extends PersistentAttachment>> {

        @Override
        public Collection<? extends PersistentAttachment> apply( PersistentChatMessage input ) {
            return input.getPersistentAttachments();
        }
    }

    private static class GetUndeliveredAttachments implements Function<PersistentChatMessage, Collection<? extends PersistentUploadData>> {

        @Override
        public Collection<? extends PersistentUploadData> apply( PersistentChatMessage input ) {
            return input.getUndeliveredAttachments();
        }
    }

    // =========================================================================
    // S T A T I C F I E L D S

    public static final ToTChatMessage toTChatMessage = new ToTChatMessage();

    /**
     * The function form of createFrom; it keeps the same rule that the source ID must not be null.
     */
    public static final FromTChatMessage create = new FromTChatMessage();

    /**
     * Getter functions for each child collection, for use with Guava transforms over many
     * messages.
     */
    public static final Function<PersistentChatMessage, Collection<? extends MessageToMediaItem>> getMessageToMediaItems =
            new GetMessageToMediaItems();
    public static final Function<PersistentChatMessage, Collection<? extends PersistentAttachment>> getPersistentAttachments =
            new GetPersistentAttachments();
    public static final Function<PersistentChatMessage, Collection<? extends PersistentUploadData>> getUndeliveredAttachments =
            new GetUndeliveredAttachments();
}
