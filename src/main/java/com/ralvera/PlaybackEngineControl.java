package com.ralvera;

/**
 * Holds the engine that the movie player's messages go to.
 */
final class PlaybackEngineControl {
    final PlaybackEngine engine;

    PlaybackEngineControl(PlaybackEngine engine) {
        this.engine = engine;
    }
}
