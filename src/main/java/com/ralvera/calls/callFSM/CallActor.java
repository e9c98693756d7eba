/*
 * Declares the actions a call can be asked to perform: closing with a drop reason, starting or
 * answering a call, exchanging SDP offers and answers, and finishing establishment.
 */
package com.ralvera.calls.callFSM;

import com.ralvera.JingleIq;
import com.ralvera.client.calls.DropReason;

public interface CallActor {
	
	// Close call
	
	void closeCall(DropReason reason);
	
	
	// Call flow 
	
	void processIncomingCall(JingleIq callRequest);
	
	void createOutgoingSession(String remoteSDP);
	
	void startNewCall();
	
	
	// SDP exchange 
	void receiveRemoteDescription(String remoteDescription);
	void createAnswer();
	
	void sendOffer(String sdp);
	void sendAnswer(String sdp);
	
	
	// Post connection operations
	
	void finishCallEstablishment();

}
