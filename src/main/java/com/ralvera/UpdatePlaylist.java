/*
 * Updates a playlist through the "update" call on the playlist controller. The Request stores a
 * Playlist2, and getCommand wraps it in a Command that sends it under "data". Result reads the
 * updated playlist back from the reply's "data" field.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection.Controller;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Updates playlist settings
 *
 */
@SuppressWarnings("unused")
public final class UpdatePlaylist
{
    @EqualsAndHashCode(callSuper = true)
    public static class Result extends CommandResult
    {
        /**
         * Only a getter is declared; the annotated private field is filled by the JSON mapper
         * without a setter.
         */
        @JsonProperty("data")
        @Getter
        private Playlist2 playlist;
    }

    public static final class Command extends ApiCommand
    {
        /**
         * The whole Playlist2 is sent, not just the changed settings, so every field it serializes
         * goes to the server.
         */
        @JsonProperty("data")
        private final Playlist2 playlist;

        public Command(final Playlist2 playlist)
        {
            this.playlist = playlist;
        }

        @Override
        public final String getType()
        {
            return "update";
        }
    }

    public static final class Request extends TypedApiRequest<Result>
    {
        private final Playlist2 playlist;

        public Request(final Playlist2 playlist)
        {
            this.playlist = playlist;
        }

        @Override
        protected final ApiCommand getCommand()
        {
            // A new Command is built on each call, around the same stored Playlist2 reference.
            return new Command(playlist);
        }

        @Override
        public final Controller getController()
        {
            return Controller.playlist;
        }

        @Override
        protected final Class<? extends Result> getResultClass()
        {
            return Result.class;
        }
    }
}
