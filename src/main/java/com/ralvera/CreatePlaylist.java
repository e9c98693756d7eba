/*
 * Creates a playlist through the "create" call on the playlist controller. The Request stores a
 * Playlist2, and getCommand wraps it in a Command that sends it under "data". Result reads the
 * created playlist back from the reply's "data" field.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection.Controller;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Creates new playlist
 *
 */
@SuppressWarnings("unused")
public final class CreatePlaylist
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
        @JsonProperty("data")
        private final Playlist2 playlist;

        public Command(final Playlist2 playlist)
        {
            this.playlist = playlist;
        }

        @Override
        public final String getType()
        {
            // CreateRoom's command uses the same type string; that one is routed to the room
            // controller instead of the playlist controller.
            return "create";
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
            // A new Command is built on each call, wrapping the same stored Playlist2 reference.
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
