/*
 * Builds the "add_tracks" call on the playlist controller. A Request holds a playlist id and the
 * tracks to add, and getCommand copies them into a Command whose fields go out as playlist_id and
 * tracks. getResultClass names Result as the class for the reply's "data".
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection.Controller;

import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Adds tracks to playlist
 *
 */
@SuppressWarnings("unused")
public final class AddTracks
{
    @ToString
    @EqualsAndHashCode(callSuper = true)
    public static class Result extends CommandResult
    {
        /**
         * Typed as Object, so each element keeps whatever generic form the JSON mapper produces
         * rather than becoming a Track.
         */
        @JsonProperty("data")
        @Getter
        @Setter
        private Collection<Object> data;
    }

    public static final class Command extends ApiCommand
    {
        @JsonProperty("playlist_id")
        private final long playlistID;

        @JsonProperty("tracks")
        private final Collection<Track> tracks;

        /**
         * The tracks collection is stored as the same reference, so changes the caller makes to it
         * afterwards are seen when the command is serialized.
         */
        public Command(final long playlistID, final Collection<Track> tracks)
        {
            this.playlistID = playlistID;
            this.tracks = tracks;
        }

        @Override
        public final String getType()
        {
            return "add_tracks";
        }
    }

    public static final class Request extends TypedApiRequest<Result>
    {
        private final long playlistID;
        private final Collection<Track> newTracks;

        public Request(final long playlistID, final Collection<Track> newTracks)
        {
            this.playlistID = playlistID;
            this.newTracks = newTracks;
        }

        @Override
        protected final ApiCommand getCommand()
        {
            // Each call builds a new Command from the stored fields, passing the playlist id and
            // tracks through unchanged.
            return new Command(playlistID, newTracks);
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
