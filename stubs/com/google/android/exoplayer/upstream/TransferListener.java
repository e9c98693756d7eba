/*
 * Stand-in for ExoPlayer 1.x (not served; see ExoPlayer.java in this folder): only the members the
 * app calls. Told of each data transfer.
 */
package com.google.android.exoplayer.upstream;

public interface TransferListener {
    void onTransferStart();

    void addBytes(int bytes);

    void onTransferEnd();
}
