/*
 * Adapts a StatefulCall state machine to the public call API: most call operations are passed on
 * to the current StatefulCall, and this object observes that call, mapping each CallFSM state onto
 * a coarser State. The same mapping starts and stops the establishment and duration timers and
 * switches audio modes. startNewCall or listenNewCall must run first, because call and
 * callTimeManager are null until then. A nested quality observer and the timer tasks report
 * changes to observers through notifyChanged.
 */
package com.ralvera.calls.call;

import android.content.Context;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.ralvera.calls.callFSM.CallFSM;
import com.ralvera.calls.controller.IceServersProvider;
import com.ralvera.calls.jingle.RtcJingle;
import com.ralvera.calls.jingle.RtcJingleManager;
import com.ralvera.calls.webrtc.WebRtcSupplier;
import com.ralvera.client.calls.AbstractCall;
import com.ralvera.client.calls.Call;
import com.ralvera.client.calls.DropReason;
import com.ralvera.client.calls.Person;
import com.ralvera.utils.observers.Observer;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.StatsReport;

public class BasicWiperCall extends AbstractCall implements WiperCall, Observer<StatefulCall> {
     
	private static final Logger log = LoggerFactory.getLogger(BasicWiperCall.class);
	
    protected final NotifyCaller notifyCaller = new NotifyCaller();
    protected final CallTerminationTask callTerminationTask = new CallTerminationTask();
	private final WebRtcCallQualityUpdater webRtcCallQualityUpdater = new WebRtcCallQualityUpdater();
    private final ListeningScheduledExecutorService backgroundExecutor;
    private final UUID callID;
    private String opponentJID;
    protected CallTimeManager callTimeManager;
    protected final CallAudioManager audioManager;
    private final WebRtcSupplier webRtcSupplier;
    private RtcJingleManager rtcJingleManager;
    private long callDuration;
    protected StatefulCall call;
	/**
	 * Changes only through setState, which notifies observers only when the value really differs.
	 */
	private Call.State state = State.WaitingForAnswer;
	private Quality quality = Call.Quality.GOOD;
	private final WebRtcCallReporter webRtcCallReporter;
        
    public BasicWiperCall(Context context, ListeningScheduledExecutorService backgroundExecutor, WebRtcSupplier webRtcSupplier, UUID callID, 
			Person opponent, RtcJingleManager rtcJingleManager) {
		super(opponent);

		this.audioManager = new CallAudioManager(context);
		this.webRtcSupplier = webRtcSupplier;
		this.rtcJingleManager = rtcJingleManager;
		this.backgroundExecutor = backgroundExecutor;
		this.callID = callID;
		webRtcCallReporter = new WebRtcCallReporter(context);
		
	
		this.notifyChanged();
	}


	@Override
	public void startNewCall() {
		initializeStatefullCall(true, false);
	}
	
	@Override
	public void listenNewCall(boolean autoAnswer) {
		initializeStatefullCall(false, autoAnswer);
	}

	/**
	 * Any earlier StatefulCall is torn down before being replaced: both timers stop, both
	 * observers are detached so late updates from the old call are ignored, and its peer
	 * connection is closed. The new call reuses the same callID, and callDuration is left as it
	 * is.
	 */
	protected void initializeStatefullCall(boolean isInitiator, boolean isAutoAnswerPolicyOn) {
		log.debug("startNewCall");
		
		if ( call != null) {
			callTimeManager.stopCallEstablishmentTimer();
			callTimeManager.stopCallDurationTimer();
			call.removeObserver(this);
			call.removeStatsObserver(webRtcCallQualityUpdater);
			call.closePeerConnection();
		}

		callTimeManager = new CallTimeManager( this.backgroundExecutor );

		call = new StatefulCall( webRtcSupplier.get(), rtcJingleManager, backgroundExecutor, 
				callID, isInitiator,
				isAutoAnswerPolicyOn );
		
		// or("") keeps this log line working when the call has no session id yet.
		log.debug("StatefulCall created, sessionId: {}", call.getSid().or(""));  
		call.addObserver(this);
		call.addStatsObserver(webRtcCallQualityUpdater);
	}

	@Override
	public Optional<String> getSid() {
		return call.getSid(); 
	}
	
	@Override
	public Optional<DropReason> getDropReason() {
		return call.getDropReasonOptional();
	}

	
	@Override
	public void addIceServers( Iterable<IceServersProvider.IceServer> iceServers) {
		call.addIceServers(iceServers);
	}

	@Override
	public UUID getCallID() {
		return call.getCallID();
	}

	@Override
	public void setOpponentJID(String jid) {
		this.opponentJID = jid;
		call.setOpponentJID(jid);
	}

	@Override
	public boolean isMuted() {
		return call.isMuted();		
	}
	
	@Override
	public void setMuted(boolean mute) {
		call.setMuted(mute);	
		this.notifyChanged();
	}
	
	@Override
	public boolean isLoud() {
		return audioManager.isLoud();
	}

	@Override
	public void setLoud(boolean loud) {
		audioManager.toggleSpeaker(loud);
		this.notifyChanged();
	}

	/**
	 * Adds the time of earlier dropped attempts to the reading of the current timer, e.g. a first
	 * attempt dropped at 40 plus a second one now at 15 gives 55; it throws if called before a
	 * call is initialized, since callTimeManager is still null.
	 */
	@Override
	public long getCallDuration() {
		return callDuration + callTimeManager.getTime();
	}
	
	/**
	 * Both groups of establishment states do the same thing, so repeated updates restart the
	 * establishment timer each time. Connected swaps that timer for the duration timer and records
	 * the opponent JID that the call has learned. States not listed return the current state, so
	 * setState sees no change and sends no notification.
	 */
	private State handleCallFsmUpdate( CallFSM.CallState callingState ) {
		State newState;
		log.info("handleCallFsmUpdate with state {}", callingState.toString() );
		
		switch ( callingState ) {
		case WaitForUserAccept:
		case WaitForAnswer:		
		case ConnectingIncoming:
			callTimeManager.startCallEstablishmentTimer(callTerminationTask);
			newState = State.WaitingForAnswer;
			break;
						 		
		case ConnectingOutgoing:
		case WaitForJID:
		case WaitForOffer:
		case WaitForRemoteAnswer:
			callTimeManager.startCallEstablishmentTimer(callTerminationTask);
			newState = State.WaitingForAnswer;		
			break;
			
		case Connected:
			callTimeManager.stopCallEstablishmentTimer();
			callTimeManager.startCallDurationTimer(notifyCaller);
			audioManager.onCallEstablished();
			notifyEstablished();
			opponentJID = call.getOpponentJID();
			newState = State.InCall;
			break;
	
		// The elapsed time must be added to callDuration before the timer is replaced, or that
		// attempt's time would be lost from getCallDuration.
		case Dropping:
			callTimeManager.stopCallEstablishmentTimer();
			callTimeManager.stopCallDurationTimer();
			callDuration += callTimeManager.getTime();
			callTimeManager = new CallTimeManager( this.backgroundExecutor );
			audioManager.onCallEnded();
			notifyFinished();
			call.removeObserver(this);
			call.removeStatsObserver(webRtcCallQualityUpdater);
			newState = State.CallFinished;
			break;
		
		default :
			newState = getState();
		}	

		return newState;
	}

	@Override
	public void answer() {
		call.answer();
	}

	@Override
	public void reject() {
		call.drop(DropReason.DECLINE);
	}

	/**
	 * A connected call ends with SUCCESS; hanging up at any earlier stage, such as while still
	 * ringing, reports CANCEL instead.
	 */
	@Override
	public void drop() {
		if ( CallFSM.CallState.Connected == call.getCallingState() ) 
			call.drop(DropReason.SUCCESS);
		else
			call.drop(DropReason.CANCEL);
	}

	@Override
	public boolean isIncoming() {
		return !call.isInitiator();
	}
	
	@Override 
	public void playBusyTone() {
		audioManager.playBusyTone();
	}


	/**
	 * A BUSY reason starts the busy tone before the drop is passed to the call.
	 */
	@Override
	public void remoteDrop(RtcJingle dropMessage) {
		DropReason dropReason = dropMessage.getReason();
		if ( DropReason.BUSY == dropReason ) {
			this.playBusyTone();
		} 
		call.processRemoteDrop(dropMessage);
	}
	
	
	@Override
	public void drop(DropReason reason) {
		call.drop(reason);	
	}

	@Override
	public void receiveRemoteOffer(RtcJingle offer) {
		call.receiveRemoteOffer(offer);		
	}


	@Override
	public void receiveRemoteAnswer(RtcJingle answer) {
		call.receiveRemoteAnswer(answer);		
	}


	/**
	 * Observer callback from the StatefulCall: every FSM update is mapped and stored, and setState
	 * filters out updates that leave the State unchanged.
	 */
	@Override
	public void handleUpdate(StatefulCall updatedObject) {
		State newState = handleCallFsmUpdate(updatedObject.getCallingState());
		this.setState(newState);
	}
	
	public void setState( State newState ) {
		if ( this.state != newState ) {
			this.state= newState;
			this.notifyChanged();
		}
	}
	

	@Override
	public Optional<String> getCallReportXML() {
		// Builds the report from the call's details and the most recent stats reports held by its
		// stats collector.
		return webRtcCallReporter.getCallReportXML(this.call.getCallDetails(), this.call.getStatsCollector().getLastStatsReports());
	}




	/**
	 * Handed to the duration timer when the call connects.
	 */
	public class NotifyCaller implements Runnable {
		@Override 
		public void run() {					
			notifyChanged();
		}
	}
	
    /**
     * Handed to the establishment timer, so a call that has not connected by the time it fires is
     * dropped with TIMEOUT.
     */
    public class CallTerminationTask implements Runnable {
        @Override
        public void run() {
            call.drop(DropReason.TIMEOUT);
        }
    }
	
	/**
	 * Observes the call's WebRTC stats; after the parent class processes them, it copies the
	 * resulting quality into the call and notifies observers only when that quality changes.
	 */
	private class WebRtcCallQualityUpdater extends WebRtcCallQualityObserver {
		@Override
		public void handleUpdate(List<StatsReport> updatedObject) {
			super.handleUpdate(updatedObject);

			Quality newQuality = getCurrentQuality();
			if ( !BasicWiperCall.this.quality.equals(newQuality) ) {
				BasicWiperCall.this.quality = newQuality;
				BasicWiperCall.this.notifyChanged();
			}
				
		}
	}
	
	public ListeningScheduledExecutorService getBackgroundExecutor() {
		return this.backgroundExecutor;
	}

	@Override
	public StatefulCall getCall() {
		return this.call;
	}

	public CallTerminationTask getCallTerminationTask() {
		return this.callTerminationTask;
	}

	@Override
	public String getOpponentJID() {
		return this.opponentJID;
	}

	@Override
	public State getState() {
		return state;
	}

	/**
	 * Affects only StatefulCalls created afterwards by initializeStatefullCall; the current call
	 * keeps its manager.
	 */
	public void setRtcJingleManager(RtcJingleManager rtcJingleManager) {
		this.rtcJingleManager = rtcJingleManager;		
	}


	@Override
	public Quality getQuality() {
		return quality;
	}
	
}
