/*
 * Pending status change for one contact, built by Jackson from the contactID and status
 * properties; @Data gives it equality over both fields, so equal changes count as one set element.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.client.contact.status.ConversationStatus;

import lombok.Data;

@Data
public class ContactStatusOperation {
    final long contactID;
    final ConversationStatus status;

    @JsonCreator
    public ContactStatusOperation(@JsonProperty("contactID") final long contactID,
                                  @JsonProperty("status") final ConversationStatus status) {
        this.contactID = contactID;
        this.status = status;
    }
}
