/*
 * Stand-in for ExoPlayer 1.x's TrackRenderer (see ExoPlayer.java in this folder): a component
 * that receives the player's messages; it renders nothing.
 */
package com.google.android.exoplayer;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {
    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
