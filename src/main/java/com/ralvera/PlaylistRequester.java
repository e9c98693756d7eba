/*
 * Wraps a WiperApiConnection for playlist requests and holds shared functions that pull the
 * payload out of each server result type. fetchPlaylists selects an organization's playlists.
 * Other classes send their own requests through the connection field and pass these extractors to
 * their transforms.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.connection.WiperApiConnection;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaylistRequester {

    static final PlaylistResponseExtractor playlistExtractor = new PlaylistResponseExtractor();
    static final SinglePlaylistExtractor singlePlaylistExtractor = new SinglePlaylistExtractor();
    static final TracksExtractor tracksExtractor = new TracksExtractor();
	private static final Logger LOG = LoggerFactory.getLogger(PlaylistRequester.class);
    private static final PlaylistsExtractor playlistsExtractor = new PlaylistsExtractor();
    /**
     * Package-visible so other classes can check isConnected and send requests on it directly.
     */
    final WiperApiConnection connection;

    public PlaylistRequester(WiperApiConnection connection) {
        this.connection = connection;
    }

    public final ListenableFuture<Collection<Playlist2>> fetchPlaylists(AccountId organization) {
        // When the connection reports it is not connected, no request is sent and a failed future
        // is returned.
        return this.connection.isConnected()
               ? Futures.transform(this.connection.executeRequest(new SelectPlaylist.Request(organization)), playlistsExtractor)
               : Futures.failed();
    }

    /**
     * These extractors are raw Functions that cast their input, so each must only be applied to
     * its matching result type. Any other input throws ClassCastException.
     */
    static final class SinglePlaylistExtractor implements Function {
        private SinglePlaylistExtractor() {
        }

        @Override
        public final Object apply(Object input) {
            return ((UpdatePlaylist.Result) input).getPlaylist();
        }
    }

    static final class PlaylistResponseExtractor implements Function {
        private PlaylistResponseExtractor() {
        }

        @Override
        public final Object apply(Object input) {
            return ((CreatePlaylist.Result) input).getPlaylist();
        }
    }

    static final class TracksExtractor implements Function {
        private TracksExtractor() {
        }

        @Override
        public final Object apply(Object input) {
            // Lists.transform returns a lazy view, so MediaItem.fromTrack runs again on every
            // element access rather than once per track.
            return Lists.transform(((GetTracks.Result) input).getTracks(), MediaItem.fromTrack);
        }
    }

    static final class PlaylistsExtractor implements Function {
        private PlaylistsExtractor() {
        }

        @Override
        public final Object apply(Object input) {
            return ((SelectPlaylist.Result) input).getPlaylists();
        }
    }
}
