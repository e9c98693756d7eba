/*
 * Lists the playlists of one account through the "select" call on the playlist controller. The
 * Request stores the owner AccountId, getCommand wraps it in a Command that sends it as "owner",
 * and Result returns the reply's "data" as a collection of Playlist2.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection.Controller;

import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Selects playlists of the given owner
 *
 */
@SuppressWarnings("unused")
public final class SelectPlaylist
{
    @EqualsAndHashCode(callSuper = true)
    public static class Result extends CommandResult
    {
        @JsonProperty("data")
        @Getter
        private Collection<Playlist2> playlists;
    }

    public static final class Command extends ApiCommand
    {
        /**
         * This is the only field in the command body, so the owner id is the whole selection
         * criterion sent.
         */
        @JsonProperty("owner")
        private final AccountId playlistOwner;

        public Command(final AccountId playlistOwner)
        {
            this.playlistOwner = playlistOwner;
        }

        @Override
        public final String getType()
        {
            return "select";
        }
    }

    public static final class Request extends TypedApiRequest<Result>
    {
        private final AccountId playlistOwner;

        public Request(final AccountId playlistOwner)
        {
            // The owner is not checked; it is stored and later passed to the command unchanged.
            this.playlistOwner = playlistOwner;
        }

        @Override
        protected final ApiCommand getCommand()
        {
            // Each call builds a new Command around the same stored owner.
            return new Command(playlistOwner);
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
