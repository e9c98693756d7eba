/*
 * Defines a WebRTC call as the client sees it: its lifecycle state, quality and peer, toggles for
 * audio, video and speaker, and its duration, stats and drop reason. Listeners register through
 * addListener and removeListener and are told when the call starts and when it ends.
 */
package com.ralvera.client.calls;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Optional;
import com.ralvera.CallOpponent;
import com.ralvera.CallStatus;
import com.ralvera.utils.observers.Observer;
import com.ralvera.SessionReason;

/**
 * WebRTC call
 */
public interface Call
{
	enum State
	{
		Connecting,
		InCall,
		CallFinished,
		Reconnecting
	}



	/**
	 * Three coarse levels reported by getQuality.
	 */
	enum Quality
	{
		BAD,
		AVERAGE,
		GOOD
	}



	@SuppressWarnings({"UnusedDeclaration"})
	interface Listener extends Observer<Call>
	{
		void onCallEnded(Call call);

		void onCallStarted(Call call);
	}



	void accept();

	State getState();

	void reject();

	CallOpponent getPeer();

	void addListener(Listener listener);

	void setAudioEnabled(boolean enable);

	void setSpeakerOn(boolean enable);

	boolean isIncoming();

	boolean isReconnecting();

	boolean isMicrophoneAvailable();

	String getId();

	boolean isVideoCall();

	Quality getQuality();

	void removeListener(Listener listener);

	void setSpeakerRequested(boolean useSpeaker);

	boolean isAudioEnabled();

	void setVideoEnabled(boolean enable);

	boolean isSpeakerOn();

	boolean isVideoActive();

	boolean isRemoteVideoActive();

	void hangUp();

	boolean isFrontCamera();

	long getDuration();

	/**
	 * Both results are Optional, so callers must handle the absent case.
	 */
	Optional<SessionReason> getDropReason();

	Optional<ArrayNode> getStats();

	boolean isAnswered();

	void onEvent(CallStatus callStatus);
}
