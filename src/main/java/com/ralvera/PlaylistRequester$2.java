package com.ralvera;

import com.google.common.base.Function;

final class PlaylistRequester$2 implements Function<RemovePlaylistTracks.Result, Boolean> {
    final PlaylistRequester playlistRequester;

    PlaylistRequester$2(PlaylistRequester playlistRequester) {
        this.playlistRequester = playlistRequester;
    }

    @Override
    public final Boolean apply(RemovePlaylistTracks.Result input) {
        // Reduces a RemovePlaylistTracks result to whether it reported no errors.
        return input.hasNoErrors();
    }
}
