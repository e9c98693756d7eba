/*
 * Represents one chat message that is persisted as a chat_message row through ORMLite and
 * exchanged as JSON, with attachments carried only in JSON and tunes only in memory. A message can
 * own one call record, and setID and setCallRecord each copy the message ID into that record, so
 * the record's key follows its message whichever is set first. Guava functions and predicates let
 * callers filter and transform message collections by sender, by the presence of tunes or a call,
 * and by status. canUpdateStatus guards a status change and updateStatus applies it in place.
 */
package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.db.persister.UAccountIDPersister;
import com.ralvera.core.db.persister.UDateTimePersister;
import com.ralvera.core.db.persister.UFlakeIDPersister;
import com.ralvera.utils.CodeStyle;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import org.apache.commons.lang3.ObjectUtils;
import com.ralvera.AccountId;
import com.ralvera.FlakeId;
import com.ralvera.Timestamp;
import com.ralvera.GeneralUtils;
import com.ralvera.Identifiable;

/**
 * Null fields are left out of JSON, and an incoming wallet property is skipped instead of failing
 * the read.
 */
@DatabaseTable(tableName = "chat_message") @JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties({"wallet"})
@Data @EqualsAndHashCode
@ToString
public class TChatMessage implements Identifiable<FlakeId> {
    // Each name is a column name and, except is_whisper, also a JSON key, so changing one alters
    // the stored schema and the wire format together.
    public static final String FIELD_ID = "id";
    public static final String FIELD_STANZA_ID = "xmpp_id";
    public static final String FIELD_FROM = "from";
    public static final String FIELD_TO = "to";
    public static final String FIELD_WHISPER = "is_whisper";

    // May be null, but when present it must be unique; JSON reaches it under the key id through
    // getID and setID, so an ID read from JSON also reaches the call record.
    @DatabaseField(canBeNull = true, unique = true, columnName = FIELD_ID, persisterClass = UFlakeIDPersister.class)
    @JsonIgnore private FlakeId ID;
    @DatabaseField(index = true, columnName = FIELD_STANZA_ID)
    @JsonProperty(FIELD_STANZA_ID) private String xmppID;
    @DatabaseField(index = true, columnName = FIELD_FROM, persisterClass = UAccountIDPersister.class)
    @JsonProperty(FIELD_FROM) private AccountId from;
    @DatabaseField(index = true, columnName = FIELD_TO, persisterClass = UAccountIDPersister.class)
    @JsonProperty(FIELD_TO) private AccountId to;
    @DatabaseField(columnName = "created", persisterClass = UDateTimePersister.class)
    @JsonProperty("created") private Timestamp created;
    @DatabaseField(columnName = "text", dataType = DataType.LONG_STRING)
    @JsonProperty("text") private String text;
    @DatabaseField(columnName = "status")
    @JsonProperty("status") private Status status;
    // Has no database column, so attachments survive only in memory and JSON; it defaults to an
    // empty list instead of null.
    @JsonProperty("attachments") private List<TFullAttachment> attachments = Collections.emptyList();
    @JsonIgnore
    @DatabaseField(columnName = "expire_at", persisterClass = UDateTimePersister.class)
    private Timestamp expireAt;
    @JsonIgnore @DatabaseField(columnName = FIELD_WHISPER) private boolean whisper;
    // Neither a column nor a JSON property, so tunes live only in memory.
    @JsonIgnore @JsonProperty("tunes") private Collection<MediaItem> tunes = Collections.emptySet();
    // Foreign key to the call record: unique allows at most one message per record, and
    // foreignAutoRefresh loads the whole record when the message is read.
    @JsonIgnore @DatabaseField(columnName = "call_record_fk", foreign = true, unique = true, foreignAutoRefresh = true)
    private TCallRecord callRecord;

    // Discards its argument, so expireAt changes only through direct field access, such as
    // ORMLite's default reflection on fields.
    public void setExpireAt(Timestamp expireAt) {
        // Read-only
        CodeStyle.noop();
    }

    // ORMLite and Jackson store these by constant name by default, so renaming a constant breaks
    // stored rows and payloads.
    public enum Status {
        unknown, failed, stored, received, read
    }

    @JsonProperty("call")
    public TCallRecord getCallRecord() {
        return callRecord;
    }

    @JsonProperty("call")
    public void setCallRecord(TCallRecord callRecord) {
        this.callRecord = callRecord;
        // Copies the current ID into the new record, so it is keyed by this message even when the
        // ID was set before the record.
        updateCallRecordMessageID();
    }

    @Override
    @JsonProperty(FIELD_ID)
    public FlakeId getID() {
        return ID;
    }

    @JsonProperty(FIELD_ID)
    public void setID(FlakeId ID) {
        this.ID = ID;
        // Pushes the new ID into any attached call record, keeping that record's primary key equal
        // to this message's ID.
        updateCallRecordMessageID();
    }

    private void updateCallRecordMessageID() {
        if (callRecord != null) {
            callRecord.setMessageID(ID);
        }
    }

    /* Functions/predicates */
    public static final Function<TChatMessage, AccountId> getTo = new GetTO();
    // Stateless, so the one shared instance in getTo serves every caller.
    private static final class GetTO implements Function<TChatMessage, AccountId> {
        @Override
        public AccountId apply(TChatMessage input) { return input.getTo(); }
    }

    public static final Function<TChatMessage, Collection<MediaItem>> getTunes = new GetTunes();
    private static class GetTunes implements Function<TChatMessage, Collection<MediaItem>> {
        @Override
        public Collection<MediaItem> apply(TChatMessage input) {
            return input.getTunes();
        }
    }

    public static final Function<TChatMessage, TCallRecord> getCallRecord = new GetCallRecord();
    private static class GetCallRecord implements Function<TChatMessage, TCallRecord> {

        @Override
        public TCallRecord apply(TChatMessage input) {
            // Refreshes the record's messageID from the message before returning it, so collected
            // records carry their message key even if the ID field was assigned without setID.
            final TCallRecord callRecord = input.getCallRecord();

            if (callRecord != null) {
                callRecord.setMessageID(input.getID());
            }

            return callRecord != null ? callRecord : null;
        }
    }

    public static Predicate<TChatMessage> isFrom(AccountId fromID) {
        return new IsFrom(fromID);
    }

    private static final class IsFrom implements Predicate<TChatMessage> {
        private final AccountId fromID;

        @Override
        public boolean apply(TChatMessage input) {
            // ObjectUtils.equals is null-safe: a null fromID matches messages with no sender, and
            // a null sender never matches a non-null fromID.
            return ObjectUtils.equals(input.getFrom(), fromID);
        }

        public IsFrom(AccountId fromID) {
            this.fromID = fromID;
        }
    }

    public static final Predicate<TChatMessage> hasTunes = new HasTunes();
    public static class HasTunes implements Predicate<TChatMessage> {
        @Override
        public boolean apply(TChatMessage input) {
            // Throws NullPointerException if tunes was set to null; the field starts as an empty
            // set.
            return input.getTunes().size() > 0;
        }
    }

    public static final Predicate<TChatMessage> hasCallRecord = new HasCallRecord();
    public static class HasCallRecord implements Predicate<TChatMessage> {
        @Override
        public boolean apply(TChatMessage input) {
            // Tests the field only; unlike getCallRecord, it leaves the record's messageID
            // untouched.
            return input.getCallRecord() != null;
        }
    }

    // True only when the new status ranks strictly above the current one, so status never moves
    // backwards or repeats. How a null current status is handled depends on GeneralUtils.lessThan.
    public static Predicate<TChatMessage> canUpdateStatus(Status statusUpdate) {
        return new CanUpdateStatusTo(statusUpdate);
    }

    private static final class CanUpdateStatusTo implements Predicate<TChatMessage> {
        private final Status statusUpdate;

        @Override
        public boolean apply(TChatMessage input) {
            return GeneralUtils.lessThan(input.getStatus(), statusUpdate);
        }

        public CanUpdateStatusTo(Status statusUpdate) {
            this.statusUpdate = statusUpdate;
        }
    }

    public static Function<TChatMessage, TChatMessage> updateStatus(Status statusUpdate) {
        return new SetStatus(statusUpdate);
    }

    private static final class SetStatus implements Function<TChatMessage, TChatMessage> {
        private final Status statusUpdate;

        @Override
        public TChatMessage apply(TChatMessage input) {
            // Mutates and returns the same message without any rank check, so filter with
            // canUpdateStatus first to keep status from moving backwards.
            input.setStatus(statusUpdate);
            return input;
        }

        public SetStatus(Status statusUpdate) {
            this.statusUpdate = statusUpdate;
        }
    }
}
