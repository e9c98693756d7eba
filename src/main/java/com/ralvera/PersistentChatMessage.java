package com.ralvera;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.Collections2;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.ralvera.client.media.MediaItem;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps to the "chat_messages" table. Equality and toString also take in the fields inherited from
 * ChatMessage.
 */
@DatabaseTable(tableName = "chat_messages")
@RequiredArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PersistentChatMessage extends ChatMessage {

    /**
     * Each getter exposes one child collection so a store can persist it apart from the message
     * row.
     */
    private static final class TransactionsGetter implements Function<PersistentChatMessage, Collection<? extends TransactionEntity>> {
        @Override
        public Collection<? extends TransactionEntity> apply(@Nonnull PersistentChatMessage entity) {
            return entity.getPersistentTransactions();
        }
    }

    private static final class UndeliveredAttachmentsGetter implements Function<PersistentChatMessage, Collection<? extends PersistentUploadData>> {
        @Override
        public Collection<? extends PersistentUploadData> apply(@Nonnull PersistentChatMessage entity) {
            return entity.getUndeliveredAttachments();
        }
    }

    private static final class PersistentAttachmentsGetter implements Function<PersistentChatMessage, Collection<? extends StoredAttachment>> {
        @Override
        public Collection<? extends StoredAttachment> apply(@Nonnull PersistentChatMessage entity) {
            return entity.getPersistentAttachments();
        }
    }

    private static final class MessageToMediaItemsGetter implements Function<PersistentChatMessage, Collection<? extends MessageToMediaItem>> {
        @Override
        public Collection<? extends MessageToMediaItem> apply(@Nonnull PersistentChatMessage entity) {
            return entity.getMessageToMediaItems();
        }
    }

    /**
     * ChatMessageStore passes these four getters to TransformingPersister, one per child table.
     */
    public final static Function<PersistentChatMessage, Collection<? extends MessageToMediaItem>> getMessageToMediaItems = new MessageToMediaItemsGetter();

    public final static Function<PersistentChatMessage, Collection<? extends StoredAttachment>> getPersistentAttachments = new PersistentAttachmentsGetter();

    public final static Function<PersistentChatMessage, Collection<? extends PersistentUploadData>> getUndeliveredAttachments = new UndeliveredAttachmentsGetter();

    public static final Function<PersistentChatMessage, Collection<? extends TransactionEntity>> getTransactions = new TransactionsGetter();

    private static final class ChatMessageConverter implements Function<PersistentChatMessage, ChatMessage> {
        @Override
        public ChatMessage apply (PersistentChatMessage input) {
            return input.toTChatMessage();
        }
    }

    private static final class ChatMessageCreator implements Function<ChatMessage, PersistentChatMessage> {

        @Override
        public PersistentChatMessage apply(ChatMessage input) {
            return createFrom(input);
        }
    }

    public static final ChatMessageConverter toTChatMessage = new ChatMessageConverter();

    public static final ChatMessageCreator create = new ChatMessageCreator();

    /**
     * Two-way mapping: create turns a ChatMessage into an entity, and toTChatMessage turns it
     * back.
     */
    @SuppressWarnings("unchecked")
    public final static Converter<ChatMessage, PersistentChatMessage> isomorphism = Converters.ofFunctions(create, toTChatMessage);

    public static final String FIELD_KEY = "key";

    private static final Logger log = LoggerFactory.getLogger(PersistentChatMessage.class);

    /**
     * The database generates this local key on insert. It is separate from the message ID, and
     * createFrom leaves it at 0.
     */
    @DatabaseField(columnName = FIELD_KEY, generatedId = true, useGetSet = true)
    @Getter @Setter
    private long primaryKey;

    /**
     * Eager loading up to two levels brings the children in with the message. Ordering by uri
     * keeps the order stable between loads.
     */
    @ForeignCollectionField(eager = true, maxEagerLevel = 2, orderColumnName = PersistentUploadData.FIELD_URI)
    @Getter @Setter
    private Collection<PersistentUploadData> undeliveredAttachments = Collections.emptySet();

    @ForeignCollectionField(eager = true, maxEagerLevel = 2, orderColumnName = "id")
    @Getter @Setter
    private Collection<StoredAttachment> persistentAttachments = Collections.emptySet();

    /**
     * There is no setter of its own: setTunes assigns the link rows.
     */
    @ForeignCollectionField(eager = true, maxEagerLevel = 2, orderColumnName = "id")
    @Getter
    private Collection<MessageToMediaItem> messageToMediaItems = Collections.emptyList();

    @ForeignCollectionField(eager = true, maxEagerLevel = 2)
    @Getter @Setter
    private Collection<TransactionEntity> persistentTransactions = Collections.emptySet();

    /**
     * A null input gives an empty set. Every entity built here points back to chatMessage.
     */
    private static Collection<TransactionEntity> convertToPersistentTransactions(Collection<Transaction2> transaction2s, PersistentChatMessage chatMessage) {
        if (transaction2s == null) { return ImmutableSet.of(); }

        return ImmutableSet.copyOf(Collections2.transform(transaction2s, new TransactionEntity.TransactionFactory(chatMessage)));
    }

    /**
     * The entity is created first, so every child built from it can hold a back-reference. The
     * message ID must not be null. Tunes are kept twice: as MessageToMediaItem link rows and as
     * the tunes the chat reads, both set by setTunes; attachments too, as StoredAttachment rows and
     * as the list the chat reads, both set by setAttachments; transactions too, as TransactionEntity
     * rows and as the set the chat reads, both set by setTransactions (a history copy, e.g. a
     * payment's, would show no receipt without the set).
     */
    @SuppressWarnings("unchecked")
    public static PersistentChatMessage createFrom(ChatMessage msg) {
        final PersistentChatMessage chatMessageEntity = new PersistentChatMessage();
        chatMessageEntity.setCreated(msg.getCreated());
        chatMessageEntity.setExpireAt(msg.getExpireAt());
        chatMessageEntity.setFrom(msg.getFrom());
        chatMessageEntity.setID(Checks.notNull(msg.getID()));
        chatMessageEntity.setStatus(msg.getStatus());
        chatMessageEntity.setText(msg.getText());
        chatMessageEntity.setTo(msg.getTo());
        chatMessageEntity.setWhisper(msg.isWhisper());
        chatMessageEntity.setXmppID(msg.getXmppID());
        chatMessageEntity.setCallRecord(msg.getCallRecord());
        chatMessageEntity.setAttachments(msg.getAttachments());
        chatMessageEntity.setTunes(msg.getTunes());
        chatMessageEntity.setLocation(msg.getLocation());
        chatMessageEntity.setTransactions(msg.getTransactions());
        return chatMessageEntity;
    }

    /**
     * The list the chat reads. It has no column: a message restored from the database has only
     * its attachment rows, so the list is built from them.
     */
    @Override
    public List<FullAttachment> getAttachments() {
        if (super.getAttachments().isEmpty() && !persistentAttachments.isEmpty()) {
            super.setAttachments(Lists.newArrayList(Collections2.transform(persistentAttachments, StoredAttachment.toFullAttachment)));
        }
        return super.getAttachments();
    }

    /**
     * The tunes and transactions the chat reads have no column either: a message restored from the
     * database has only its link and transaction rows, so they are built from them.
     */
    @Override
    public Collection<MediaItem> getTunes() {
        return CollectionUtils.isEmpty(super.getTunes()) && !messageToMediaItems.isEmpty()
                ? ImmutableList.copyOf(FluentIterable.from(messageToMediaItems).transform(MessageToMediaItem.getMediaItem).filter(Predicates.notNull()))
                : super.getTunes();
    }

    @Override
    public Collection<Transaction2> getTransactions() {
        return CollectionUtils.isEmpty(super.getTransactions()) && !persistentTransactions.isEmpty()
                ? ImmutableSet.<Transaction2>copyOf(persistentTransactions) : super.getTransactions();
    }

    /**
     * Their rows follow them as the attachment rows follow the list, for a message with its server
     * id (the XMPP copy, the history copy; an outgoing message not yet taken has none): stored
     * without them, a restored message would have lost its tracks and its payments.
     */
    @Override
    public void setTunes(Collection<MediaItem> tunes) {
        super.setTunes(tunes);
        if (getID() != null) {
            messageToMediaItems = generateMessageToMediaItems(tunes, this);
        }
    }

    @Override
    public void setTransactions(Collection<Transaction2> transactions) {
        super.setTransactions(transactions);
        if (getID() != null) {
            persistentTransactions = convertToPersistentTransactions(transactions, this);
        }
    }

    /**
     * The attachment rows follow the list, linked to this message, whoever sets it (the XMPP
     * copy, the history copy, the chat refreshing it): stored without them, the message would lose
     * its attachments to the attachment store's unlinked copy of the same rows.
     */
    @Override
    public void setAttachments(List<FullAttachment> attachments) {
        super.setAttachments(attachments);
        persistentAttachments = ImmutableList.copyOf(Collections2.transform(attachments, StoredAttachment.create(this)));
    }

    private static Collection<MessageToMediaItem> generateMessageToMediaItems(Collection<MediaItem> tunes, PersistentChatMessage entity) {
        if (tunes == null) { return ImmutableList.of(); }
        return ImmutableList.copyOf(Collections2.transform(tunes, FunctionCombinators.deferredApply(MessageToMediaItem.createFromChatMessage, entity)));
    }

    /**
     * The reverse of createFrom. Tunes are rebuilt from the link rows, not from getTunes. The
     * primary key and undelivered attachments are not carried over.
     */
    @SuppressWarnings("unchecked")
    public ChatMessage toTChatMessage() {
        final ChatMessage chatMessage = new ChatMessage();
        chatMessage.setAttachments(Lists.newArrayList(Collections2.transform(persistentAttachments, StoredAttachment.toFullAttachment)));
        chatMessage.setCreated(getCreated());
        chatMessage.setExpireAt(getExpireAt());
        chatMessage.setFrom(getFrom());
        chatMessage.setID(getID());
        chatMessage.setStatus(getStatus());
        chatMessage.setText(getText());
        chatMessage.setTo(getTo());
        chatMessage.setWhisper(isWhisper());
        chatMessage.setXmppID(getXmppID());
        chatMessage.setCallRecord(getCallRecord());
        chatMessage.setTunes(ImmutableList.copyOf(FluentIterable.from(messageToMediaItems).transform(MessageToMediaItem.getMediaItem).filter(Predicates.notNull())));
        chatMessage.setLocation(getLocation());
        // The set holds the TransactionEntity objects themselves, typed as Transaction2.
        chatMessage.setTransactions(ImmutableSet.copyOf(getPersistentTransactions()));

        return chatMessage;
    }
}
