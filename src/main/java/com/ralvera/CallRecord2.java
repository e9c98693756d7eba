/*
 * Describes one call both as a row of the call_record table and as a JSON object, and defines
 * Disposition, an open set of call outcomes. The row's key is messageID, which JSON never sets;
 * ChatMessage copies its own ID into it whenever a message and its call record are joined.
 * Equality and hash code use messageID alone.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.collect.ImmutableSet;
import com.ralvera.core.db.persister.DispositionPersister;
import com.ralvera.core.db.persister.UAccountIDPersister;
import com.ralvera.core.db.persister.UDateTimePersister;
import com.ralvera.core.db.persister.UFlakeIDPersister;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * With getter and setter detection off, Jackson reads and writes only the annotated fields.
 */
@DatabaseTable(tableName = "call_record") @Data @EqualsAndHashCode(of = "messageID") @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class CallRecord2 {

    /**
     * Each outcome is just a string; known outcomes are shared constants, so identity comparison
     * works for them.
     */
    public static abstract class Disposition {

        public static final Disposition SUCCESS = customOf("success");
        public static final Disposition BUSY = customOf("busy");
        public static final Disposition DECLINE = customOf("decline");
        public static final Disposition CANCEL = customOf("cancel");
        public static final Disposition TALKING = customOf("talking");
        public static final Disposition PENDING = customOf("pending");
        public static final Disposition TIMEOUT = customOf("timeout");
        public static final Disposition GONE = customOf("gone");
        public static final Disposition CONNECTIVITY_ERROR = customOf("connectivity-error");
        public static final Disposition RECONNECT_SESSION = customOf("reconnect-session");
        public static final Disposition ALTERNATIVE_SESSION = customOf("alternative-session");

        /**
         * Must stay below the constants: statics initialize in text order, and ImmutableSet.of
         * throws on the nulls the constants would still hold.
         */
        public static final Set<Disposition> KNOWN_DISPOSITIONS = ImmutableSet.of(SUCCESS, BUSY, DECLINE, CANCEL, TALKING, PENDING,
                TIMEOUT, GONE, CONNECTIVITY_ERROR, RECONNECT_SESSION, ALTERNATIVE_SESSION);

        /**
         * Each call makes a new anonymous instance and none overrides equals, so two custom values
         * with the same text are not equal.
         */
        private static Disposition customOf(final String m) {
            return new Disposition() {
                @Override
                public final String toString() {
                    return m;
                }
            };
        }

        @Override
        @JsonValue
        public abstract String toString();

        /**
         * Jackson uses this to read a disposition; text that matches a known constant ignoring
         * case returns that constant, so "BUSY" yields BUSY, whose string is "busy".
         */
        @JsonCreator
        public static Disposition valueOf(final String value) {
            for (Disposition disposition : KNOWN_DISPOSITIONS) {
                if (TextUtils2.equalsIgnoreCase(disposition.toString(), value)) {
                    return disposition;
                }
            }
            // Unknown text is kept as given, so "ringing" becomes a fresh disposition printing
            // "ringing" instead of failing.
            return customOf(value);
        }

    }

    /**
     * Primary key, filled from the owning ChatMessage rather than from JSON.
     */
    @DatabaseField(columnName = "message_id", id = true, persisterClass = UFlakeIDPersister.class)
    @JsonIgnore
    private FlakeId messageID;

    @DatabaseField(columnName = "call_id")
    @JsonProperty("cid")
    private String callID;

    @DatabaseField(columnName = "from", persisterClass = UAccountIDPersister.class)
    @JsonProperty("from")
    private AccountId from;

    @DatabaseField(columnName = "to", persisterClass = UAccountIDPersister.class)
    @JsonProperty("to")
    private AccountId to;

    @DatabaseField(columnName = "start_time", canBeNull = true, persisterClass = UDateTimePersister.class)
    @JsonProperty("starttime")
    private Timestamp startTime;

    @DatabaseField(columnName = "answer_time", canBeNull = true, persisterClass = UDateTimePersister.class)
    @JsonProperty("answertime")
    private Timestamp answerTime;

    @DatabaseField(columnName = "duration")
    @JsonProperty("duration")
    private long   duration;

    @DatabaseField(columnName = "disposition", persisterClass = DispositionPersister.class)
    @JsonProperty("disposition")
    private Disposition disposition;

    @Override
    public String toString() {
        return "TCallRecord(callID=" + getCallID() + ", from=" + getFrom() + ", to=" + getTo() + ", disposition="
                + getDisposition() + ", startTime=" + getStartTime() + ", answerTime=" + getAnswerTime() + ", duration="
                + getDuration() + ", messageID=" + getMessageID() + ")";
    }

}
