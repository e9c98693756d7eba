/*
 * Callbacks WebRtcClient makes: connection created or established, final local offer or answer
 * SDP, failure, and quality changes.
 */
package com.ralvera.calls.callingService;

import com.ralvera.client.calls.Call;

public interface WebRtcListener {
	public void onPeerConnectionCreated();
	public void onPeerConnectionEstablished();
	
	public void onOffer(String sdp);
	public void onAnswer(String sdp);
	
	public void onConnectionFailed();

	public void onCallQualityChanges(Call.Quality newCallQuality);
	
}
