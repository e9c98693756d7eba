package com.ralvera;

import com.google.common.base.Function;

final class PlaylistRequester$1 implements Function {
    final PlaylistRequester playlistRequester;

    PlaylistRequester$1(PlaylistRequester playlistRequester) {
        this.playlistRequester = playlistRequester;
    }

    @Override
    public final Object apply(Object input) {
        // Reduces an AddTracks result to whether it reported no errors.
        return ((AddTracks.Result) input).hasNoErrors();
    }
}
