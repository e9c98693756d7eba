/*
 * Maps an AddTracks result to a Boolean that is true exactly when the result reports no errors.
 */
package com.ralvera;

import com.google.common.base.Function;

final class AddTracksSuccessFunction implements Function<AddTracks.Result, Boolean> {
    final PlaylistRequester playlistRequester;

    AddTracksSuccessFunction(PlaylistRequester playlistRequester) {
        this.playlistRequester = playlistRequester;
    }

    @Override
    public final Boolean apply(AddTracks.Result input) {
        return input.hasNoErrors();
    }
}
