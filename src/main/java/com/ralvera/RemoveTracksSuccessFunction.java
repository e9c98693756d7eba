/*
 * Maps a RemovePlaylistTracks result to a Boolean that is true exactly when the result reports no
 * errors.
 */
package com.ralvera;

import com.google.common.base.Function;

final class RemoveTracksSuccessFunction implements Function<RemovePlaylistTracks.Result, Boolean> {
    final PlaylistRequester playlistRequester;

    RemoveTracksSuccessFunction(PlaylistRequester playlistRequester) {
        this.playlistRequester = playlistRequester;
    }

    @Override
    public final Boolean apply(RemovePlaylistTracks.Result input) {
        return input.hasNoErrors();
    }
}
