/*
 * Models a chat message that is stored as a chat_messages row and exchanged as JSON, together with
 * Guava functions, predicates and an ordering over messages for collection utilities. Scalar
 * fields map to columns; attachments, tunes and transactions live only in memory and JSON, while
 * the call record is a foreign row. The ID and call-record setters keep the record's messageID
 * equal to this message's ID whichever is set first. The getCallRecord function also writes the ID
 * into the record, so predicates built on it change data as they test.
 */
package com.ralvera;

import com.google.common.base.Predicate;
import com.google.common.base.Function;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.db.persister.TGeolocationPersister;
import com.ralvera.core.db.persister.UAccountIDPersister;
import com.ralvera.core.db.persister.UDateTimePersister;
import com.ralvera.core.db.persister.UFlakeIDPersister;
import com.ralvera.core.struct.MessageDeliveryStatus;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Equality and hash code use ID alone, and Lombok treats two null IDs as equal, so messages
 * without an ID compare equal to each other.
 */
@DatabaseTable(tableName = "chat_messages") @Data @EqualsAndHashCode(of = "ID") @JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ChatMessage implements Identifiable<FlakeId> {

    public static final Function<ChatMessage, FlakeId> getID = FunctionCombinators.<FlakeId, ChatMessage>idFunction();
    public static final Function<ChatMessage, String> getXmppID = new Function<ChatMessage, String>() {
        @Override
        public final String apply(@Nonnull final ChatMessage input) {
            return input.getXmppID();
        }
    };
    public static final Function<ChatMessage, AccountId> getTo = new Function<ChatMessage, AccountId>() {
        @Override
        public final AccountId apply(@Nonnull final ChatMessage input) {
            return input.getTo();
        }
    };
    public static final Function<ChatMessage, AccountId> getFrom = new Function<ChatMessage, AccountId>() {
        @Override
        public final AccountId apply(@Nonnull final ChatMessage input) {
            return input.getFrom();
        }
    };

    /**
     * Builds a new immutable list of the tunes that MediaItem.isMusic accepts on every call, and
     * ImmutableList.copyOf rejects null elements.
     */
    public static final Function<ChatMessage, Collection<MediaItem>> getMusic = new Function<ChatMessage, Collection<MediaItem>>() {
        @Override
        public final Collection<MediaItem> apply(@Nonnull final ChatMessage input) {
            return ImmutableList.copyOf(CollectionUtils.filter(input.getTunes(), MediaItem.isMusic));
        }
    };

    /**
     * Beyond reading the call record, stamps the message's ID onto it, so even hasCallRecord,
     * which composes this function, mutates the record it tests.
     */
    public static final Function<ChatMessage, CallRecord2> getCallRecord = new Function<ChatMessage, CallRecord2>() {

        @SuppressWarnings("return.type.incompatible")
        @Override
        @Nullable
        public final CallRecord2 apply(@Nonnull final ChatMessage input) {
            final CallRecord2 record = input.getCallRecord();
            if (record != null) {
                record.setMessageID(input.getID());
            }
            return record;
        }

    };

    public static final Function<ChatMessage, List<FullAttachment>> getAttachments = new Function<ChatMessage, List<FullAttachment>>() {
        @Override
        public final List<FullAttachment> apply(@Nonnull final ChatMessage input) {
            return input.getAttachments();
        }

    };

    public static final Function<ChatMessage, Collection<Transaction2>> getTransactions = new Function<ChatMessage, Collection<Transaction2>>() {
        @Override
        public final Collection<Transaction2> apply(@Nonnull final ChatMessage input) {
            return input.getTransactions();
        }
    };


    /**
     * Pairs a message with one of its transactions; the entity is built with the transaction
     * first.
     */
    public static final BinaryFunction<ChatMessage, Transaction2, TransactionEntity> toPersistentTransaction = new PersistentTransactionFunction();

    public static final Function<ChatMessage, MessageDeliveryStatus> getStatus = new Function<ChatMessage, MessageDeliveryStatus>() {

        @Override
        public final MessageDeliveryStatus apply(@Nonnull final ChatMessage input) {
            return input.getStatus();
        }
    };


    public static final Predicate<ChatMessage> hasCallRecord = Predicates.compose(Predicates.not(Predicates.isNull()),
            getCallRecord);

    /**
     * Builds the filtered music list on each test, so the cost grows with the number of tunes.
     */
    public static final Predicate<ChatMessage> hasMusic = Predicates.compose(Predicates.not(PredicateFactories.isEmpty()),
            ChatMessage.getMusic);

    public static final Predicate<ChatMessage> hasTransactions = Predicates.compose(Predicates.not(PredicateFactories.isEmpty()),
            ChatMessage.getTransactions);


    /**
     * Natural ordering rejects null, so comparing a message whose ID is null throws
     * NullPointerException.
     */
    public static final Ordering<ChatMessage> orderByID = Ordering.natural().onResultOf(getID);

    /**
     * A message counts as received when its status is exactly stored.
     */
    public static final Predicate<ChatMessage> isReceivedMessage = Predicates.compose(
            Predicates.equalTo(MessageDeliveryStatus.stored), getStatus
    );

    /**
     * Applies PredicateFactories.lessThan(status) to each message's current status; the argument
     * is captured when the predicate is built.
     */
    public static Predicate<ChatMessage> canUpdateStatus(final MessageDeliveryStatus status) {
        return Predicates.compose(PredicateFactories.lessThan(status), getStatus);
    }

    public static Predicate<ChatMessage> isFrom(final AccountId accountId) {
        return Predicates.compose(Predicates.equalTo(accountId), getFrom);
    }

    public static final String FIELD_ID = "id";

    /**
     * Unique but nullable: a message may be stored before it has an ID. The JSON key "id" is
     * declared on getID and setID rather than here, so setID's call-record sync also runs on JSON
     * input.
     */
    @DatabaseField(columnName = FIELD_ID, unique = true, canBeNull = true, persisterClass = UFlakeIDPersister.class)
    @JsonIgnore
    private FlakeId ID;

    public static final String FIELD_STANZA_ID = "xmpp_id";

    @DatabaseField(columnName = FIELD_STANZA_ID, index = true)
    @JsonProperty("xmpp_id")
    private String xmppID;

    public static final String FIELD_FROM = "from";

    @DatabaseField(columnName = FIELD_FROM, index = true, persisterClass = UAccountIDPersister.class)
    @JsonProperty("from")
    private AccountId from;

    public static final String FIELD_TO = "to";

    @DatabaseField(columnName = FIELD_TO, index = true, persisterClass = UAccountIDPersister.class)
    @JsonProperty("to")
    private AccountId to;

    @DatabaseField(columnName = "created", persisterClass = UDateTimePersister.class)
    @JsonProperty("created")
    private Timestamp created;

    @DatabaseField(columnName = "text", dataType = DataType.LONG_STRING)
    @JsonProperty("text")
    private String text;

    @JsonProperty("status")
    @DatabaseField(columnName = "status")
    private MessageDeliveryStatus status;

    /**
     * No database column here: attachments, like tunes and transactions below, exist only in
     * memory and JSON, and default to empty collections so a fresh message yields no null for
     * them.
     */
    @JsonProperty("attachments")
    private List<FullAttachment> attachments = Collections.emptyList();

    @JsonIgnore
    @DatabaseField(columnName = "expire_at", persisterClass = UDateTimePersister.class, canBeNull = true)
    private Timestamp expireAt;

    public static final String FIELD_WHISPER = "is_whisper";

    @JsonIgnore
    @DatabaseField(columnName = FIELD_WHISPER)
    private boolean whisper;

    @JsonIgnore
    @JsonProperty("tunes")
    private Collection<MediaItem> tunes = Collections.emptySet();

    /**
     * ORMLite loads the referenced call record with the message and, because of useGetSet, stores
     * it through setCallRecord, so its messageID is synced on load too; unique allows one message
     * per record.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, useGetSet = true, columnName = "call_record_fk", unique = true)
    @JsonIgnore
    private CallRecord2 callRecord;

    @JsonProperty("wallet")
    private Collection<Transaction2> transactions = Collections.emptySet();

    @DatabaseField(columnName = "geoloc", canBeNull = true, persisterClass = TGeolocationPersister.class)
    @JsonProperty("geoloc")
    private GeoLocation2 location;

    /**
     * Also rewrites the attached call record's messageID, keeping both in step when the ID changes
     * after the record is attached.
     */
    @JsonProperty("id")
    public void setID(final FlakeId id) {
        ID = id;
        updateCallRecordMessageID();
    }

    @Override
    @JsonProperty("id")
    public FlakeId getID() {
        return ID;
    }

    /**
     * Setting the record after the ID copies the ID in; for JSON with "call" before "id", setID
     * then completes the link.
     */
    @SuppressWarnings("unused")
    @JsonProperty("call")
    public void setCallRecord(final CallRecord2 callRecord) {
        this.callRecord = callRecord;
        updateCallRecordMessageID();
    }

    private void updateCallRecordMessageID() {
        if (callRecord != null) {
            callRecord.setMessageID(ID);
        }
    }

    @JsonProperty("call")
    public CallRecord2 getCallRecord() {
        return callRecord;
    }

    public static Function<ChatMessage, ChatMessage> updateStatus(final MessageDeliveryStatus status) {
        return new StatusUpdater(status);
    }

    public void setExpireAt(final Timestamp expireAt) {
        this.expireAt = expireAt;
    }

    /**
     * Called by Lombok's generated equals so that only ChatMessage instances, subclasses included,
     * can compare equal.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ChatMessage;
    }

    /**
     * Includes the full text and the call record's own string, so output can be long.
     */
    @Override
    public String toString() {
        return "TChatMessage(ID=" + getID() + ", xmppID=" + getXmppID() + ", from=" + getFrom() + ", to=" + getTo()
                + ", created=" + getCreated() + ", text=" + getText() + ", status=" + getStatus() + ", attachments="
                + getAttachments() + ", expireAt=" + getExpireAt() + ", whisper=" + isWhisper() + ", tunes="
                + getTunes() + ", callRecord=" + getCallRecord() + ", transactions=" + getTransactions() + ", location="
                + getLocation() + ")";
    }

    static final class StatusUpdater implements Function<ChatMessage, ChatMessage> {

        private final MessageDeliveryStatus status;

        public StatusUpdater(final MessageDeliveryStatus status) {
            this.status = status;
        }

        /**
         * Sets the status on the message passed in and returns that same object, so callers see
         * the change on their own instance.
         */
        @Override
        public final ChatMessage apply(@Nonnull final ChatMessage input) {
            input.setStatus(status);
            return input;
        }
    }

    public static final class PersistentTransactionFunction implements BinaryFunction<ChatMessage, Transaction2, TransactionEntity> {
        @Override
        public final TransactionEntity apply2(ChatMessage message, Transaction2 transaction) {
            return new TransactionEntity(transaction, message);
        }
    }

}
