/*
 * Immutable event for a message delivery receipt. It carries the sender and XMPP identifiers, a
 * FlakeId, the delivery status, a whisper flag and the original Smack message, is built through
 * the generated Builder, and reports the MessageReceipt type.
 */
package com.ralvera;

import com.ralvera.core.connection.Event;
import com.ralvera.core.struct.MessageDeliveryStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

import org.jivesoftware.smack.packet.Message;

@Value
@AllArgsConstructor
@Builder(builderClassName = "Builder")
public class MessageReceiptEvent implements Event {
    private final String fromJID;
    private final String xmppID;
    private final FlakeId ID;
    private final MessageDeliveryStatus status;
    private final boolean whisper;
    private final Message origin;

    @Override
    public Type getType() {
        return Type.MessageReceipt;
    }
}
