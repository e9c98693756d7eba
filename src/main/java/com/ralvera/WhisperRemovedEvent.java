/*
 * event for a removed whisper, keyed by the account that started the removal; it also carries the
 * FlakeId it came from and the other account. The in-code constructor passes each argument through
 * Preconditions.requireNonNull, while the JSON one reads "from_id" and "partner_id" from "data"
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class WhisperRemovedEvent extends AccountEvent {

    private final FlakeId fromID;
    private final AccountId opponentID;

    public WhisperRemovedEvent(FlakeId fromID, AccountId opponentID, AccountId initiatorID) {
        // the initiator becomes the parent key, which getInitiatorID returns
        super(Preconditions.requireNonNull(initiatorID));
        this.fromID = Preconditions.requireNonNull(fromID);
        this.opponentID = Preconditions.requireNonNull(opponentID);
    }

    @JsonCreator
    public WhisperRemovedEvent(
        @JsonProperty("version") String version,
        @JsonProperty("key") AccountIdData initiatorIdData,
        @JsonProperty("data") WhisperRemovedData data
    ) {
        super(version, initiatorIdData);

        this.fromID = data.fromID;
        this.opponentID = data.opponentID;
    }

    public FlakeId getFromID() {
        return fromID;
    }

    public AccountId getInitiatorID() {
        return getKey();
    }

    public AccountId getOpponentID() {
        return opponentID;
    }

    @Override
    public Type getType() {
        return Type.WhisperRemoved;
    }

    /**
     * holder matching the "data" object; the outer constructor copies its two fields
     */
    public static final class WhisperRemovedData {

        private final FlakeId fromID;
        private final AccountId opponentID;

        @JsonCreator
        public WhisperRemovedData(
            @JsonProperty("from_id") FlakeId fromID,
            @JsonProperty("partner_id") AccountId opponentID
        ) {
            this.fromID = fromID;
            this.opponentID = opponentID;
        }
    }

}
