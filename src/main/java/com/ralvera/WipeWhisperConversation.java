/*
 * Wipes the whisper messages exchanged with one partner, starting from a message id.
 * WipeWhisperRequest builds a wipe command for the whisper controller and parses the reply into
 * WipeWhisperResult, which has no fields of its own.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection.Controller;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Wipes whisper messages (ordered) pipe starting from message.
 */
public final class WipeWhisperConversation {

    @RequiredArgsConstructor
    static final class WipeWhisperCommand extends ApiCommand {
        /**
         * The keys differ from the field names: from_id carries the start message and partner_id
         * the other account.
         */
        @JsonProperty("from_id")        private final FlakeId startMessageID;
        @JsonProperty("partner_id")     private final AccountId partnerID;

        @Override public final String getType() {
            return "wipe";
        }
    }

    public static class WipeWhisperResult extends CommandResult {

    }


    @RequiredArgsConstructor
    public static final class WipeWhisperRequest extends TypedApiRequest<WipeWhisperResult> {
        @NonNull private final FlakeId startMessageID;
        @NonNull private final AccountId partnerID;

        @Override protected final ApiCommand getCommand() {
            return new WipeWhisperCommand(startMessageID, partnerID);
        }

        @Override protected final Class<? extends WipeWhisperResult> getResultClass() {
            return WipeWhisperResult.class;
        }

        @Override public final Controller getController() {
            return Controller.whisper;
        }
    }

}
