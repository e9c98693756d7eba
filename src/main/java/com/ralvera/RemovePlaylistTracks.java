/*
 * Removes tracks from a playlist through the "remove_tracks" call on the playlist controller. The
 * Request checks the batch size in its constructor, then getCommand sends the playlist id and the
 * track id strings as playlist_id and tracks. Result holds only the boolean reply flag and
 * declares no accessor for it.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection.Controller;

import java.util.Collection;

import lombok.EqualsAndHashCode;

/**
 * Removes tracks from playlist
 *
 */
@SuppressWarnings("unused")
public final class RemovePlaylistTracks
{
    // note that data is serialized as boolean ("data": true)
    @EqualsAndHashCode(callSuper = true)
    public static class Result extends CommandResult
    {
        @JsonProperty("data")
        private boolean data;
    }

    public static final class Command extends ApiCommand
    {
        @JsonProperty("playlist_id")
        private final long playlistID;

        /**
         * Track ids go out as strings, while the playlist id is a long.
         */
        @JsonProperty("tracks")
        private final Collection<String> trackIDs;

        public Command(final long playlistID, final Collection<String> trackIDs)
        {
            this.playlistID = playlistID;
            this.trackIDs = trackIDs;
        }

        @Override
        public final String getType()
        {
            return "remove_tracks";
        }
    }

    public static final class Request extends TypedApiRequest<Result>
    {
        /**
         * The limit is inclusive: exactly 256 ids pass, and 257 are rejected.
         */
        private static final int MAX_TRACKS_TO_DELETE = 256;

        private final long playlistID;
        private final Collection<String> trackIDsToDelete;

        public Request(final long playlistID, final Collection<String> trackIDsToDelete)
        {
            // The size is checked before any field is set, so an oversized request is never built.
            // A null collection throws NullPointerException from size(), and an empty one passes.
            if(trackIDsToDelete.size() > MAX_TRACKS_TO_DELETE)
            {
                throw new IllegalArgumentException("too much tracks. Allowed maximum is " + MAX_TRACKS_TO_DELETE);
            }

            this.playlistID = playlistID;
            this.trackIDsToDelete = trackIDsToDelete;
        }

        @Override
        protected final ApiCommand getCommand()
        {
            // The stored collection reference is handed to the command, so the size checked in the
            // constructor can differ if the caller changes it later.
            return new Command(playlistID, trackIDsToDelete);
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
