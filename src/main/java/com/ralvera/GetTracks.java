/*
 * Fetches part of a playlist's track list through the "get_tracks" call on the playlist
 * controller. The Request stores a playlist id, a LenientAnchor and two counts, and getCommand
 * copies them into a Command serialized as playlist_id, anchor, count_older and count_newer.
 * Result exposes the returned "data" as a List of Track.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection.Controller;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Returns tracks list fragment
 *
 */
@SuppressWarnings("unused")
public final class GetTracks
{
    @EqualsAndHashCode(callSuper = true)
    public static class Result extends CommandResult
    {
        @JsonProperty("data")
        @Getter
        private List<Track> tracks;
    }

    public static final class Command extends ApiCommand
    {
        @JsonProperty("playlist_id")
        private final long playlistID;

        @JsonProperty("anchor")
        private final LenientAnchor anchor;

        /**
         * The value is not range-checked, so zero or negative counts reach the server as given.
         */
        @JsonProperty("count_older")
        private final int olderCount;

        @JsonProperty("count_newer")
        private final int newerCount;

        public Command(final long playlistID, final LenientAnchor anchor, final int olderCount, final int newerCount)
        {
            this.playlistID = playlistID;
            this.anchor = anchor;
            this.olderCount = olderCount;
            this.newerCount = newerCount;
        }

        @Override
        public final String getType()
        {
            return "get_tracks";
        }
    }

    public static final class Request extends TypedApiRequest<Result>
    {
        private final long playlistID;
        private final LenientAnchor anchor;
        private final int olderCount;
        private final int newerCount;

        /**
         * No argument is checked here. For example, Request(5, anchor, 10, 0) yields a command
         * with playlist_id 5, count_older 10 and count_newer 0.
         */
        public Request(final long playlistID, final LenientAnchor anchor, final int olderCount, final int newerCount)
        {
            this.playlistID = playlistID;
            this.anchor = anchor;
            this.olderCount = olderCount;
            this.newerCount = newerCount;
        }

        @Override
        protected final ApiCommand getCommand()
        {
            // A new Command is built on each call, with all four values passed through unchanged.
            return new Command(playlistID, anchor, olderCount, newerCount);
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
