/*
 * Copies an existing attachment to a new location. CopyRequest.build turns an account plus either
 * a chat partner or a room into a destination path. withDestination then fills a CopyCommand of
 * type "copy" with the attachment id and that path, and the request sends it to the attachment
 * controller. The reply is read into CopyResult, whose "data" key holds the new FullAttachment.
 * The command is created once per request and returned as the same instance on every getCommand
 * call.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import lombok.Getter;
import lombok.Setter;

public final class AttachmentCopies {

    /**
     * Package-private, so outside com.ralvera it is reached only through CopyRequest. Lombok
     * getters and setters back its two serialized fields, "id" and "dest".
     */
    static final class CopyCommand extends ApiCommand {

        @JsonProperty("id")
        @Getter
        @Setter
        private FlakeId attachmentID;

        @JsonProperty("dest")
        @Getter
        @Setter
        private String destination;

        /**
         * Leaves both fields null until withDestination or the setters assign them.
         */
        public CopyCommand() {
        }

        protected final boolean canEqual(final Object other) {
            return other instanceof CopyCommand;
        }

        @Override
        public final boolean equals(final Object o) {
            boolean result;
            if (o == this) {
                result = true;
            } else if (!(o instanceof CopyCommand)) {
                result = false;
            } else {
                final CopyCommand other = (CopyCommand) o;
                if (!(other).canEqual(this)) {
                    result = false;
                } else if (!super.equals(o)) {
                    result = false;
                } else {
                    final FlakeId this$attachmentID = this.getAttachmentID();
                    final FlakeId other$attachmentID = other.getAttachmentID();
                    if (this$attachmentID == null ? other$attachmentID != null
                            : !this$attachmentID.equals(other$attachmentID)) {
                        result = false;
                    } else {
                        final String this$destination = this.getDestination();
                        final String other$destination = other.getDestination();
                        if (this$destination == null) {
                            if (other$destination != null) {
                                result = false;
                            } else {
                                result = true;
                            }
                        } else if (!this$destination.equals(other$destination)) {
                            result = false;
                        } else {
                            result = true;
                        }
                    }
                }
            }
            return result;
        }

        @Override
        public final String getType() {
            return "copy";
        }

        @Override
        public final int hashCode() {
            // Starts from 59 plus the superclass hash, then folds in each field in equals order,
            // multiplying by 59 each time, with nulls as 0.
            int PRIME = 59;
            int result = PRIME + super.hashCode();
            final FlakeId $attachmentID = this.getAttachmentID();
            result = result * PRIME + ($attachmentID == null ? 0 : $attachmentID.hashCode());
            final String $destination = this.getDestination();
            result = result * PRIME + ($destination == null ? 0 : $destination.hashCode());
            return result;
        }

        @Override
        public final String toString() {
            return "Copy.Command(super=" + super.toString() + ", attachmentID=" + this.getAttachmentID() + ", destination=" + this.getDestination() + ")";
        }
    }

    public static class CopyResult extends CommandResult {

        /**
         * Set by Jackson from the response's "data" key; the setter also lets callers replace it.
         */
        @Getter
        @Setter
        @JsonProperty("data")
        private FullAttachment newAttachment;

        @Override
        protected boolean canEqual(final Object other) {
            return other instanceof CopyResult;
        }

        @Override
        public boolean equals(final Object o) {
            boolean result;
            if (o == this) {
                result = true;
            } else if (!(o instanceof CopyResult)) {
                result = false;
            } else {
                final CopyResult other = (CopyResult) o;
                if (!(other).canEqual(this)) {
                    result = false;
                } else if (!super.equals(o)) {
                    result = false;
                } else {
                    final FullAttachment this$newAttachment = this.getNewAttachment();
                    final FullAttachment other$newAttachment = other.getNewAttachment();
                    if (this$newAttachment == null) {
                        result = other$newAttachment == null;
                    } else {
                        result = this$newAttachment.equals(other$newAttachment);
                    }
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            int PRIME = 59;
            int result = PRIME + super.hashCode();
            final FullAttachment $newAttachment = this.getNewAttachment();
            result = result * PRIME + ($newAttachment == null ? 0 : $newAttachment.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "Copy.Result(super=" + super.toString() + ", newAttachment=" + this.getNewAttachment() + ")";
        }
    }

    public static final class CopyRequest extends TypedApiRequest<CopyResult> {

        private CopyCommand command;

        /**
         * Chat-history destination: for an account whose id prints as 7 and a partner that prints
         * as 9, the path is "account/7/chathistory/9". Both ids are turned into text with
         * toString, so a null account or partner throws NullPointerException here.
         */
        public static CopyRequest build(final FlakeId attachmentID,
                                        final AccountId accountID, final AccountId partnerID) {
            final String destination = "account/" + accountID.toString() + "/chathistory/" + partnerID.toString();
            return withDestination(attachmentID, destination);
        }

        /**
         * Room destination, built the same way: account 7 and room 3 give "account/7/room/3". The
         * type of the third parameter (AccountId versus FlakeId) selects which overload, and so
         * which path shape, is used.
         */
        public static CopyRequest build(final FlakeId attachmentID,
                                        final AccountId accountID, final FlakeId roomID) {
            final String destination = "account/" + accountID.toString() + "/room/" + roomID.toString();
            return withDestination(attachmentID, destination);
        }

        /**
         * Assigns the command's private fields directly, which the enclosing class permits.
         * attachmentID is not checked and may be null.
         */
        private static CopyRequest withDestination(final FlakeId attachmentID, final String destination) {
            final CopyRequest request = new CopyRequest();
            request.command = new CopyCommand();
            request.command.attachmentID = attachmentID;
            request.command.destination = destination;
            return request;
        }

        @Override
        protected final ApiCommand getCommand() {
            // Returns the same CopyCommand each time, so later changes made through its setters
            // show up in what is sent.
            return command;
        }

        @Override
        public final WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.attachment;
        }

        @Override
        protected final Class<? extends CopyResult> getResultClass() {
            return CopyResult.class;
        }

    }

}
