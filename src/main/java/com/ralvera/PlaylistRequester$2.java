package com.ralvera;

import com.google.common.base.Function;

final class PlaylistRequester$2 implements Function {
    final PlaylistRequester playlistRequester;

    PlaylistRequester$2(PlaylistRequester playlistRequester) {
        this.playlistRequester = playlistRequester;
    }

    @Override
    public final Object apply(Object input) {
        // Reduces a RemovePlaylistTracks result to whether it reported no errors.
        return ((RemovePlaylistTracks.Result) input).hasNoErrors();
    }
}
