/*
 * Builds the request that loads the recent whisper conversations. The request pairs a
 * parameterless select_recent command with the whisper controller. It asks for the response to be
 * parsed into a result whose data list holds RecentWhisper entries. Callers only construct
 * SelectRecentWhispersRequest; the command and result types come in through its overrides.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection.Controller;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Loads whisper conversations list.
 */
public final class SelectRecentWhispers {

    public static final class SelectRecentWhispersRequest extends TypedApiRequest<SelectRecentWhispersResult> {
        /**
         * The command has no fields, so one instance is created per request and returned by every
         * getCommand call.
         */
        private final SelectRecentWhispersCommand command = new SelectRecentWhispersCommand();

        @Override public final SelectRecentWhispersCommand getCommand() {
            return command;
        }

        @Override protected final Class<? extends SelectRecentWhispersResult> getResultClass() {
            return SelectRecentWhispersResult.class;
        }

        @Override public final Controller getController() {
            return Controller.whisper;
        }
    }


    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class SelectRecentWhispersResult extends CommandResult {
        @JsonProperty("data")   private List<RecentWhisper> whispers;

        @Override public String toString() {
            return "SelectRecentWhispers.Result(whispers=" + getWhispers() + ")";
        }
    }


    public static final class SelectRecentWhispersCommand extends ApiCommand {
        @Override public final String getType() {
            return "select_recent";
        }
    }

}
