/*
 * Declares the callback interfaces a video player reports through and the setters that register
 * them. clearPreparedListeners is declared here as well as in the extending player interface.
 */
package com.ralvera;

public interface PlayerListenerRegistry {
    interface PlayerCallback {
    }
    
    interface PreparedListener {
        void onPrepared(ExtendedVideoPlayer player);
    }

    interface CompletionListener {
        void onCompletion(ExtendedVideoPlayer player);
    }

    /**
     * Unlike the other listeners, an error listener receives no player, only the two codes.
     */
    interface ErrorListener {
        boolean onError(int what, int extra);
    }
    
    interface InfoListener {
        boolean onInfo(ExtendedVideoPlayer player, int what, int extra);
    }
    
    interface StateListener {
        void onStateChanged(ExtendedVideoPlayer player, int oldState);
    }
    
    
    void setOnPreparedListener(PreparedListener prepareListener);
    void setOnCompletionListener(CompletionListener completionListener);
    void setOnErrorListener(ErrorListener errorListener);
    void setOnInfoListener(InfoListener listener);
    void setOnStateListener(StateListener listener);

    void clearPreparedListeners();
}
