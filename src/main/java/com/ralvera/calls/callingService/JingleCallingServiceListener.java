/*
 * Callbacks through which JingleCallingService reports calling state and call quality changes for
 * a peer; peerJid is null when returning to ready.
 */
package com.ralvera.calls.callingService;

import com.ralvera.client.calls.Call;

public interface JingleCallingServiceListener {
    void onCallingStateChanged(CallingState newState, String peerJid);
    void onCallQualityChanged(Call.Quality newQuality, String peerJid);
}
