/*
 * contact-updated event. Unlike the account events, its JSON "key" object holds a "contact" field,
 * which the constructor unwraps into an AccountId, and "data" becomes the TContactEJ update;
 * Lombok generates the getters
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.struct.TContactEJ;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode(callSuper = true)
public final class ContactUpdatedEvent extends BaseEvent {

    private final AccountId key;
    private final TContactEJ contactUpdate;

    public ContactUpdatedEvent(
        @JsonProperty("version") String version,
        @JsonProperty("key") ContactIdData key,
        @JsonProperty("data") TContactEJ contactUpdate
    ) {
        super(version);
        this.key = key.contactID;
        this.contactUpdate = contactUpdate;
    }

    @Override
    public Type getType() {
        return Type.ContactUpdated;
    }

    /**
     * wrapper that matches the nested {"contact": ...} shape of the "key" object
     */
    public static final class ContactIdData {

        private final AccountId contactID;

        @JsonCreator
        public ContactIdData(@JsonProperty("contact") AccountId contactID) {
            this.contactID = contactID;
        }

    }

}
