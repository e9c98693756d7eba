/*
 * Immutable receipt event that reports a status for a chat message, naming the sender JID, the
 * XMPP id, a FlakeId and whether the message was a whisper. Instances are assembled through the
 * nested builder: builder() creates it, the setters fill fields in any order and return the same
 * builder for chaining, and build() copies the current values into a new event, so one builder can
 * produce several events.
 */
package com.ralvera.core.protocol.event.xmpp;

import com.ralvera.core.connection.Event;
import com.ralvera.core.struct.TChatMessage;
import lombok.Value;
import com.ralvera.FlakeId;

@Value
public final class MessageReceiptEvent implements Event {

    @Override
    public Type getType() {
        return Type.MessageReceipt;
    }

    private final String              fromJID;
    private final String              xmppID;
    private final FlakeId            ID;
    private final TChatMessage.Status status;
    private final boolean             whisper;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String              fromJID;
        private String              xmppID;
        private FlakeId            ID;
        private TChatMessage.Status status;
        private boolean             whisper;

        /**
         * The constructor is package-private, so code outside this package gets a builder only
         * through builder().
         */
        Builder() {}

        /**
         * Nothing is checked here: a setter that was never called leaves its field null, or false
         * for whisper.
         */
        public MessageReceiptEvent build() {
            return new MessageReceiptEvent(fromJID, xmppID, ID, status, whisper);
        }

        public Builder setFromJID(String fromJID) {
            this.fromJID = fromJID;
            return this;
        }

        public Builder setID(FlakeId ID) {
            this.ID = ID;
            return this;
        }

        public Builder setStatus(TChatMessage.Status status) {
            this.status = status;
            return this;
        }

        public Builder setWhisper(boolean whisper) {
            this.whisper = whisper;
            return this;
        }

        public Builder setXmppID(String xmppID) {
            this.xmppID = xmppID;
            return this;
        }

        @Override
        public String toString() {
            return "MessageReceiptEvent.Builder(fromJID=" + fromJID + ", xmppID=" + xmppID + ", ID=" + ID
                    + ", status=" + status + ", whisper=" + whisper + ")";
        }
    }

}
