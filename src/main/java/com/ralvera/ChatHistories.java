/*
 * Requests a window of chat messages exchanged with one partner around an anchor message. A caller
 * takes the SelectChatHistoryCommand exposed by SelectChatHistoryRequest and sets the partner, the
 * anchor and the older and newer counts. The request then sends it as a "select" command to the
 * chat_history controller. The reply is parsed into SelectChatHistoryResult, which carries the
 * messages with an anchor and newer and older ids, and implements AbstractFetchable.Borders over
 * FlakeId. The command is created once per request and mutated in place before sending.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.AbstractFetchable;
import com.ralvera.core.connection.WiperApiConnection;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

public final class ChatHistories {

    /**
     * Mutable wire form of the selection, filled through its Lombok setters. Its JSON keys are
     * partner_id, anchor, count_older and count_newer.
     */
    public static final class SelectChatHistoryCommand extends ApiCommand {

        @JsonProperty("partner_id")
        @Getter
        @Setter
        private AccountId partnerID;

        @JsonProperty("anchor")
        @Getter
        @Setter
        private FlakeId anchor;

        /**
         * Both counts default to 0, so an untouched command sends count_older and count_newer as
         * 0.
         */
        @JsonProperty("count_older")
        @Getter
        @Setter
        private int olderCount;

        @JsonProperty("count_newer")
        @Getter
        @Setter
        private int newerCount;

        protected final boolean canEqual(final Object other) {
            return other instanceof SelectChatHistoryCommand;
        }

        @Override
        public final boolean equals(final Object o) {
            boolean result;
            if (o == this) {
                result = true;
            } else if (!(o instanceof SelectChatHistoryCommand)) {
                result = false;
            } else {
                final SelectChatHistoryCommand other = (SelectChatHistoryCommand) o;
                if (!(other).canEqual(this)) {
                    result = false;
                } else if (!super.equals(o)) {
                    result = false;
                } else {
                    final AccountId this$partnerID = this.getPartnerID();
                    final AccountId other$partnerID = other.getPartnerID();
                    if (this$partnerID == null ? other$partnerID != null : !this$partnerID.equals(other$partnerID)) {
                        result = false;
                    } else {
                        final FlakeId this$anchor = this.getAnchor();
                        final FlakeId other$anchor = other.getAnchor();
                        if (this$anchor == null ? other$anchor != null : !this$anchor.equals(other$anchor)) {
                            result = false;
                        } else if (this.getOlderCount() != other.getOlderCount()) {
                            result = false;
                        } else {
                            if (this.getNewerCount() != other.getNewerCount()) {
                                result = false;
                            } else {
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        public final String getType() {
            return "select";
        }

        @Override
        public final int hashCode() {
            int PRIME = 59;
            // Each field is folded in as result*59 plus its hash, in equals order. The int counts
            // enter as their own values, so an olderCount of 2 and a newerCount of 5 add 2 and
            // then 5 in the last two steps.
            int result = PRIME + super.hashCode();
            final AccountId $partnerID = this.getPartnerID();
            result = result * PRIME + ($partnerID == null ? 0 : $partnerID.hashCode());
            final FlakeId $anchor = this.getAnchor();
            result = result * PRIME + ($anchor == null ? 0 : $anchor.hashCode());
            result = result * PRIME + this.getOlderCount();
            result = result * PRIME + this.getNewerCount();
            return result;
        }

        @Override
        public final String toString() {
            return "SelectChatHistory.Command(partnerID=" + this.getPartnerID() + ", anchor=" + this.getAnchor() + ", olderCount=" + this.getOlderCount() + ", newerCount=" + this.getNewerCount() + ")";
        }

    }

    /**
     * Response window: messages comes from "data", anchor from "anchor_id", and the two FlakeId
     * values from "newer_id" and "older_id". Each stays null when its key is absent from the
     * reply.
     */
    public static class SelectChatHistoryResult extends CommandResult implements AbstractFetchable.Borders<FlakeId> {

        @Getter
        @Setter
        @JsonProperty("data")
        private List<ChatMessage> messages;

        @Getter
        @Setter
        @JsonProperty("anchor_id")
        private Anchor anchor;

        @Getter
        @Setter
        @JsonProperty("newer_id")
        private FlakeId newerID;

        @Getter
        @Setter
        @JsonProperty("older_id")
        private FlakeId olderID;

        @Override
        protected boolean canEqual(final Object other) {
            return other instanceof SelectChatHistoryResult;
        }

        @Override
        public boolean equals(final Object o) {
            boolean result;
            if (o == this) {
                result = true;
            } else if (!(o instanceof SelectChatHistoryResult)) {
                result = false;
            } else {
                final SelectChatHistoryResult other = (SelectChatHistoryResult) o;
                if (!(other).canEqual(this)) {
                    result = false;
                } else if (!super.equals(o)) {
                    result = false;
                } else {
                    final List<ChatMessage> this$messages = this.getMessages();
                    final List<ChatMessage> other$messages = other.getMessages();
                    if (this$messages == null ? other$messages != null : !this$messages.equals(other$messages)) {
                        result = false;
                    } else {
                        final Anchor this$anchor = this.getAnchor();
                        final Anchor other$anchor = other.getAnchor();
                        if (this$anchor == null ? other$anchor != null : !this$anchor.equals(other$anchor)) {
                            result = false;
                        } else {
                            final FlakeId this$newerID = this.getNewerID();
                            final FlakeId other$newerID = other.getNewerID();
                            if (this$newerID == null ? other$newerID != null : !this$newerID.equals(other$newerID)) {
                                result = false;
                            } else {
                                final FlakeId this$olderID = this.getOlderID();
                                final FlakeId other$olderID = other.getOlderID();
                                if (this$olderID == null) {
                                    if (other$olderID != null) {
                                        result = false;
                                    } else {
                                        result = true;
                                    }
                                } else if (!this$olderID.equals(other$olderID)) {
                                    result = false;
                                } else {
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            int PRIME = 59;
            // Starts from 59 plus the superclass hash, then folds in messages, anchor, newerID and
            // olderID with factor 59, nulls as 0. A non-null messages list contributes its
            // List.hashCode over every element.
            int result = PRIME + super.hashCode();
            final List<ChatMessage> $messages = this.getMessages();
            result = result * PRIME + ($messages == null ? 0 : $messages.hashCode());
            final Anchor $anchor = this.getAnchor();
            result = result * PRIME + ($anchor == null ? 0 : $anchor.hashCode());
            final FlakeId $newerID = this.getNewerID();
            result = result * PRIME + ($newerID == null ? 0 : $newerID.hashCode());
            final FlakeId $olderID = this.getOlderID();
            result = result * PRIME + ($olderID == null ? 0 : $olderID.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "SelectChatHistory.Result(messages=" + this.getMessages() + ", anchor=" + this.getAnchor() + ", newerID=" + this.getNewerID() + ", olderID=" + this.getOlderID() + ")";
        }

    }

    /**
     * Holds the selection to send, targets the chat_history controller and parses the reply as
     * SelectChatHistoryResult.
     */
    public static class SelectChatHistoryRequest extends TypedApiRequest<SelectChatHistoryResult> {

        /**
         * Lombok generates a public getCommand() for this field, which overrides the base
         * request's getCommand with a narrower return type. The command that is sent is therefore
         * this one instance, with whatever values the caller set on it.
         */
        @Getter
        private final SelectChatHistoryCommand command = new SelectChatHistoryCommand();

        @Override
        public WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.chat_history;
        }

        @Override
        protected Class<? extends SelectChatHistoryResult> getResultClass() {
            return SelectChatHistoryResult.class;
        }

    }

}
