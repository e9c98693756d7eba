/*
 * Describes one call between two accounts, stored as a call_record row through ORMLite and
 * converted to JSON from its annotated fields. Custom persisters turn account IDs, timestamps and
 * the flake ID into column values. The row key is the ID of the chat message that owns the call,
 * which that message copies in, while JSON never carries it.
 */
package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.db.persister.UAccountIDPersister;
import com.ralvera.core.db.persister.UDateTimePersister;
import com.ralvera.core.db.persister.UFlakeIDPersister;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import com.ralvera.AccountId;
import com.ralvera.FlakeId;
import com.ralvera.Timestamp;

@DatabaseTable(tableName = "call_record")
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@Data @EqualsAndHashCode(of = "messageID")
@ToString
public class TCallRecord {
    @DatabaseField(columnName = "call_id") @JsonProperty("cid") private String callID;
    @DatabaseField(columnName = "from", persisterClass = UAccountIDPersister.class)
    @JsonProperty private AccountId from;
    @DatabaseField(columnName = "to", persisterClass = UAccountIDPersister.class)
    @JsonProperty private AccountId to;
    @DatabaseField(columnName = "disposition") @JsonProperty private Disposition disposition;
    @DatabaseField(columnName = "start_time", persisterClass = UDateTimePersister.class)
    @JsonProperty("starttime") private Timestamp startTime;
    @DatabaseField(columnName = "answer_time", persisterClass = UDateTimePersister.class)
    @JsonProperty("answertime") private Timestamp answerTime;
    @DatabaseField(columnName = "duration") @JsonProperty private long duration;

    /**
     * Filled in from the owning TChatMessage, never from JSON, which ignores it.
     */
    @DatabaseField(id = true, columnName = "message_id", persisterClass = UFlakeIDPersister.class)
    @JsonIgnore private FlakeId messageID;

    public enum Disposition {
        /**
         * Under the default ORMLite and Jackson enum handling these are stored and sent by
         * constant name, so renaming one breaks existing rows and payloads.
         */
        success, busy, declined, cancel, talking, pending, timeout
    }
}
