/*
 * Wraps one audio-only WebRTC peer connection for a call and reports its progress to a
 * WebRtcListener. The constructor sets up the WebRTC globals and constraints, setIceServer fills
 * the ICE list, and createPeerConnection builds the factory, the connection and the local audio
 * stream, and starts stats polling. An offer is started with createOffer, or an incoming SDP
 * arrives through receiveRemoteDescription. SDPObserver moves iSAC to the front of every
 * description and applies it. When ICE gathering completes, PCObserver hands the local SDP to the
 * listener. WiperStatsObserver turns packet loss into a call quality, and closePeerConnection
 * tears the connection down and empties the ICE list.
 */
package com.ralvera.calls.callingService;

import android.content.Context;

import com.ralvera.client.calls.Call;
import com.ralvera.client.calls.Call.Quality;
import com.ralvera.utils.CodeStyle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnection.IceServer;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.StatsReport.Value;

public class WebRtcClient {
    /**
     * Polling period in seconds; polling starts STATS_START_DELAY seconds after the connection is
     * created.
     */
    private static final int STATS_TIMER_INTERVAL = 5;
    private static final int STATS_START_DELAY = 2;
    
    private static final Logger log = LoggerFactory.getLogger(WebRtcClient.class);

    private final PCObserver            pcObserver              = new PCObserver();
    private final SDPObserver           sdpObserver             = new SDPObserver();
    private final LinkedList<IceCandidate> queuedRemoteCandidates = new LinkedList<>();
    private final SignalingParameters signalingParameters;
    
    private ScheduledFuture<?> schedFuture;
    private final StatsCollectorTask statsCollectorTask = new StatsCollectorTask();
    private final WiperStatsObserver statsObserver = new WiperStatsObserver();
    /**
     * One thread runs both the periodic polls and the disposal task queued by closePeerConnection,
     * so a disposal never overlaps a poll.
     */
    private final ScheduledThreadPoolExecutor statsExecutor = new ScheduledThreadPoolExecutor(1);
    private final Collection<Map<String,String>> fullStats = new ArrayList<>();

    private WebRtcListener webrtcObserver;
    
    private PeerConnectionFactory       factory;
    /**
     * volatile because the stats thread reads it while closePeerConnection sets it to null on the
     * caller's thread.
     */
    private volatile PeerConnection     pc;
    private MediaStream                 localMediaStream;
    
    /**
     * Scratch counters for the ssrc report being processed; the values kept between polls live in
     * lastCountersBySsrc.
     */
    private int lastPacketsReceived;
    private int lastPacketsLost;
    /**
     * Keyed by stats report id, each value is {packetsReceived, packetsLost} as seen at the
     * previous poll.
     */
    private final Map<String, int[]> lastCountersBySsrc = new ConcurrentHashMap<>();
    
    /**
     * Last quality sent to the listener. Starting at GOOD means polls that keep reporting GOOD
     * never notify.
     */
    private Call.Quality callQuality;
    
    public WebRtcClient(Context context){
        // This runs before any listener is set, so a failure here reaches only
        // CodeStyle.stubException.
        abortUnless(PeerConnectionFactory.initializeAndroidGlobals(context, true, false, false, null), "Failed to initializeAndroidGlobals");

    	MediaConstraints mediaConstraints = new MediaConstraints();
        // Incoming audio only, no video; the same constraints object is used for the connection,
        // the offer and the answer.
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));      
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        
        signalingParameters = new SignalingParameters(mediaConstraints);
        signalingParameters.setICE(new LinkedList<IceServer>());
        
        lastPacketsReceived = 0;
        lastPacketsLost = 0;
        
        callQuality = Quality.GOOD;
    }
    
    /**
     * Must be called before createPeerConnection, which reads the list when it builds the
     * connection. A URI already in the list has its entry replaced instead of being added twice.
     */
    public void setIceServer(String serverURI, String username, String password){
    	signalingParameters.addICE(new IceServer(serverURI, username, password));
    	logAndToast("new ICE server " + serverURI + " has been added");
    }
    
    private void vanishIceServersList(){
    	signalingParameters.setICE(new LinkedList<IceServer>());
    	logAndToast("ICE servers list has been vanished");
    }
    
    /**
     * ICE servers must be set before this call. createOffer and receiveRemoteDescription need the
     * pc created here. The initiator flag later decides whether the final local SDP goes out as an
     * offer or as an answer.
     */
    public void createPeerConnection(WebRtcListener webRTCObserver, boolean initiator) {
    	this.webrtcObserver = webRTCObserver;
    	factory = new PeerConnectionFactory();
    	signalingParameters.initiator = initiator;
    	
    	logAndToast("Creating new peer connection...");
    	pc = factory.createPeerConnection(signalingParameters.iceServers, signalingParameters.pcConstraints, pcObserver);
    	
    	logAndToast("Creating local media stream...");
        localMediaStream = factory.createLocalMediaStream("ARDAMS");
        // The stream gets a single audio track, and isMuted and toggleMute act on the first track.
        localMediaStream.addTrack(factory.createAudioTrack("ARDAMSa0", factory.createAudioSource(new MediaConstraints())));       

        pc.addStream(localMediaStream);
        
        // The first poll runs 2 s after creation and then every 5 s, until closePeerConnection
        // cancels it.
        schedFuture = statsExecutor.scheduleAtFixedRate(statsCollectorTask, STATS_START_DELAY, STATS_TIMER_INTERVAL, TimeUnit.SECONDS);        
        
        webRTCObserver.onPeerConnectionCreated();
  }
    
  /**
   * The created offer comes back to SDPObserver.onCreateSuccess. The listener only receives it
   * from onIceGatheringChange, after gathering completes.
   */
  public void createOffer(){
    logAndToast("Creating offer...");
    pc.createOffer(sdpObserver, signalingParameters.pcConstraints);
  }
  
  /**
   * Empty arguments are rejected, and any type other than "answer" or "offer" is ignored. The
   * remote SDP also gets iSAC moved first. For a non-initiator, a successful set leads to
   * createAnswer in onSetSuccess.
   */
  public void receiveRemoteDescription(String type, String desc) {
	    if (StringUtils.isEmpty(type) || StringUtils.isEmpty(desc)) {
	    	CodeStyle.stubException("incorrect input parameters type " + type + " desc: " + desc);
	    	return;
	    }

	    logAndToast("Received remote sdp:" + desc);
	    
	    if ("answer".equals(type) || "offer".equals(type)) {
	      SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type),
	          preferCodec(desc));
	      
	      pc.setRemoteDescription(sdpObserver, sdp);
	    }
	  }
  
  /**
   * Returns true only when a first audio track exists and is disabled, so it returns false before
   * createPeerConnection.
   */
  public boolean isMuted(){
	  boolean result = false;
	  
	  if(localMediaStream != null){
		 if(localMediaStream.audioTracks != null){
			 if( ! localMediaStream.audioTracks.isEmpty()){
				 AudioTrack microphoneAT = localMediaStream.audioTracks.getFirst();
				 if(microphoneAT != null){
					 result = microphoneAT.enabled() == false;
				 } 
			 } 
		 }
	  }
	  
	return result;
  }
  
  /**
   * enable=true unmutes. With a track, it returns the state that was applied; without one, it
   * returns the opposite of the request, so result != enable means nothing changed. Example:
   * toggleMute(true) with no stream returns false.
   */
  public boolean toggleMute(boolean enable){
	  boolean result;

	  if(localMediaStream != null){
		 if(localMediaStream.audioTracks != null){
			 if( ! localMediaStream.audioTracks.isEmpty()){
				 AudioTrack microphoneAT = localMediaStream.audioTracks.getFirst();
				 if(microphoneAT != null){
					 microphoneAT.setEnabled(enable);
					 result = enable;
				 } else {
					 result = ! enable; 
				 }
			 } else {
				 result = ! enable; 
			 }
		 } else {
			 result = ! enable; 
		 }
	  } else {
		 result = ! enable; 
	  }	  
	  
	return result;  
  }
  
  /**
   * The connection is closed before it is disposed. The ICE list is cleared, so the next call must
   * add servers again. Connection and factory are disposed on the stats thread, after any poll
   * that already read pc; a lock would deadlock when this runs on the WebRTC signaling thread,
   * which a running getStats waits for.
   */
  public void closePeerConnection(){
	  final PeerConnection closedPc = pc;
	  final PeerConnectionFactory closedFactory = factory;
	  if (pc != null) {
	      pc.close();
	      pc = null;
	    }
	    factory = null;
	    statsExecutor.execute(new Runnable() {
	      @Override
	      public void run() {
	        if (closedPc != null) {
	          closedPc.dispose();
	        }
	        if (closedFactory != null) {
	          closedFactory.dispose();
	        }
	      }
	    });
	    
	    // false lets a poll that is already running finish instead of interrupting it.
	    schedFuture.cancel(false);
	    
	    vanishIceServersList();
  }
  
  private void logAndToast(String msg) {
    log.debug(msg);
  }
  
  private void abortUnless(boolean condition, String msg) {
    if (!condition) {
    	if (webrtcObserver != null) {
    		webrtcObserver.onConnectionFailed();
    	}
    	CodeStyle.stubException(msg);
    }
  }
  
  /**
   * Moves the iSAC/16000 payload type to the front of the m=audio format list so it becomes the
   * preferred codec. The input comes back unchanged if either line is missing. Example: "m=audio 9
   * RTP/SAVPF 111 103 104" with "a=rtpmap:103 ISAC/16000" becomes "m=audio 9 RTP/SAVPF 103 111 104
   * " with a trailing space.
   */
  private String preferCodec(String sdpDescription) {
	    // Split SDP into lines.
	    String[] lines = sdpDescription.split("\n");
	    int mLineIndex = -1;
	    String isac16kRtpMap = null;
	    Pattern isac16kPattern =
	        Pattern.compile("^a=rtpmap:(\\d+) ISAC/16000[\r]?$");
	    // The scan ends as soon as both an m=audio line and an iSAC rtpmap have been found.
	    for (int i = 0;
	         (i < lines.length) && (mLineIndex == -1 || isac16kRtpMap == null);
	         ++i) {
	      if (lines[i].startsWith("m=audio ")) {
	        mLineIndex = i;
	        continue;
	      }
	      Matcher isac16kMatcher = isac16kPattern.matcher(lines[i]);
	      if (isac16kMatcher.matches()) {
	        isac16kRtpMap = isac16kMatcher.group(1);
	        continue;
	      }
	    }
	    if (mLineIndex == -1) {
	      log.debug("No m=audio line, so can't prefer iSAC");
	      return sdpDescription;
	    }
	    if (isac16kRtpMap == null) {
	      log.debug("No ISAC/16000 line, so can't prefer iSAC");
	      return sdpDescription;
	    }
	    // The first three fields (media, port, proto) are copied first, and every later copy of
	    // the iSAC payload type is dropped.
	    String[] origMLineParts = lines[mLineIndex].trim().split(" ");
	    StringBuilder newMLine = new StringBuilder();
	    int origPartIndex = 0;
	    // Format is: m=<media> <port> <proto> <fmt> ...
	    newMLine.append(origMLineParts[origPartIndex++]).append(" ");
	    newMLine.append(origMLineParts[origPartIndex++]).append(" ");
	    newMLine.append(origMLineParts[origPartIndex++]).append(" ");
	    newMLine.append(isac16kRtpMap).append(" ");
	    for (; origPartIndex < origMLineParts.length; ++origPartIndex) {
	      if (!origMLineParts[origPartIndex].equals(isac16kRtpMap)) {
	        newMLine.append(origMLineParts[origPartIndex]).append(" ");
	      }
	    }
	    // trim removed any \r, so it is put back to keep CRLF line endings.
	    lines[mLineIndex] = newMLine.toString() + (lines[mLineIndex].endsWith("\r") ? "\r" : "");
	    StringBuilder newSdpDescription = new StringBuilder();
	    // Every line, the last one included, is followed by \n, so the output always ends with a
	    // newline.
	    for (String line : lines) {
	      newSdpDescription.append(line).append("\n");
	    }
	    return newSdpDescription.toString();
  }
  
  /**
   * Relays connection events to the listener. Candidates are only logged; the listener receives
   * them inside the local SDP once gathering completes.
   */
  private class PCObserver implements PeerConnection.Observer {
    @Override public void onIceCandidate(final IceCandidate candidate) {
    	log.debug("new ICE Candidate" + candidate.sdp);
    }

    @Override public void onIceConnectionReceivingChange(boolean receiving) {
    }

    public void onError() {
      webrtcObserver.onConnectionFailed();
      abortUnless(false, "PeerConnection error!");
    }

    @Override public void onSignalingChange(PeerConnection.SignalingState newState) {
    	logAndToast("Signaling state has changed to " + newState.name());
    }

    @Override public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
    	logAndToast("ICE connection state has changed to " + newState.name());
    	
    	// CONNECTED and COMPLETED both report establishment, so the listener can be told more than
    	// once for one connection.
    	if(newState.name().equals("COMPLETED") || newState.name().equals("CONNECTED")){ //TODO change to enum
    		webrtcObserver.onPeerConnectionEstablished();
    	}
    	
    	if(newState.name().equals("FAILED")){
    		webrtcObserver.onConnectionFailed();
    	}
    }

    @Override public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
    	logAndToast("ICE gathering state has changed to " + newState.name());
    	
    	// The local description is read only after gathering has finished, so the SDP passed on
    	// already lists the gathered candidates.
    	if(newState.name().equals("COMPLETE")){ //TODO change to enum
    	    SessionDescription sdp = pc.getLocalDescription();
    	    if(sdp != null){
    	    	if(signalingParameters.initiator){
                    webrtcObserver.onOffer(sdp.description);
                  } else {
                    webrtcObserver.onAnswer(sdp.description);
                  }
          }
    	}
    }

    @Override public void onAddStream(MediaStream stream) {
      logAndToast("Stream Added");      

      // A remote stream with more than one audio track is treated as a failure.
      abortUnless(stream.audioTracks.size() <= 1,
          "Weird-looking stream: " + stream);
    }
    
    @Override public void onRemoveStream(MediaStream stream){
    	stream.audioTracks.get(0).dispose();
    }

    @Override public void onDataChannel(DataChannel dc) {
      log.warn("AppRTC doesn't use data channels, but got: {} anyway!", dc.label());
    }

    @Override public void onRenegotiationNeeded() {
    	logAndToast("renegotiation needed event");
    }
  }
  
  private class SDPObserver implements SdpObserver {
    /**
     * Each created offer or answer is rewritten by preferCodec before being set locally, and the
     * result returns to onSetSuccess.
     */
    @Override public void onCreateSuccess(SessionDescription origSdp) {
      logAndToast("Created " + origSdp.type);
      SessionDescription sdp = new SessionDescription(
          origSdp.type, preferCodec(origSdp.description));
      pc.setLocalDescription(sdpObserver, sdp);
    }

    /**
     * The next step depends on role and on which descriptions are present. The initiator drains
     * queued candidates once the remote answer is set. The non-initiator creates an answer after
     * the remote offer is set, then drains once its own answer is set.
     */
    @Override public void onSetSuccess() {
      logAndToast("session description set successfully. Initiator: " + signalingParameters.initiator);
      
      if(signalingParameters.initiator){
    	  if (pc.getRemoteDescription() != null) {
    		 drainRemoteCandidates();
          }
      } else {
    	  if (pc.getLocalDescription() == null) {

              // We've just set the remote description, so it's time to create local.
              logAndToast("Creating answer");
              pc.createAnswer(this, signalingParameters.pcConstraints);
            } else {
              drainRemoteCandidates();
            }
      	}
    }

    @Override public void onCreateFailure(String error) {
      abortUnless(false, "createSDP error: " + error);
    }

    @Override public void onSetFailure(String error) {
    	  // The connection is closed before the failure is reported.
    	  closePeerConnection();
          abortUnless(false, "setSDP error: " + error);
    }
    
    private void drainRemoteCandidates(){
    	if (!queuedRemoteCandidates.isEmpty()) {
            for (IceCandidate c : queuedRemoteCandidates) {
              pc.addIceCandidate(c);
              queuedRemoteCandidates.remove(c);
            }
          }
    }
  }
  
  /**
   * Holds the ICE list, the role and the constraints shared by connection creation, offers and
   * answers.
   */
  private class SignalingParameters {
      private List<IceServer> iceServers;
      private boolean initiator;
      private final MediaConstraints pcConstraints;
      
      public SignalingParameters(MediaConstraints pcConstraints){
      	this.pcConstraints = pcConstraints;
      }
      
      public void setICE(List<IceServer> _iceServers){
      	iceServers = _iceServers;
      }
      
      /**
       * Linear search by exact URI; returns null when no entry matches.
       */
      public IceServer getICEServer(String iceServerUri){
      	IceServer result = null;
      	for(IceServer server : iceServers){
      		if(server.uri.equals(iceServerUri)){
      			result = server;
      			break;
      		}
      	}
      	return result;
      }
      
      public void addICE(IceServer iceServer){
      	if(getICEServer(iceServer.uri) == null){
      		iceServers.add(iceServer);
      	} else {
      		updateIceServer(iceServer.uri, iceServer.username, iceServer.password);
      	}
      }
      
      /**
       * Removing and re-adding moves the updated entry to the end of the list.
       */
      public void updateIceServer(String iceServerUri, String username, String pwd){
      	IceServer str = getICEServer(iceServerUri);
      	if(str != null){
      		iceServers.remove(str);
      	}
      	iceServers.add(new IceServer(iceServerUri, username, pwd));
      }
      
      public List<IceServer> getIceServers(){
      	return iceServers;
      }
  }
  
  /**
   * Runs on statsExecutor; the report comes back asynchronously to statsObserver.
   */
  class StatsCollectorTask implements Runnable {     
      @Override
      public void run() {        
          // pc becomes null after closePeerConnection, and polling may still fire once more.
          // Read once: a connection read here is disposed only after this poll, on this thread.
          final PeerConnection peer = pc;
          if (peer != null) {
              peer.getStats(statsObserver, null);
          }
      }
  }
  
  /**
   * Turns per-stream packet counters into the call quality and notifies the listener when it
   * changes.
   */
  class WiperStatsObserver implements StatsObserver {
      
      @Override
      public void onComplete(StatsReport[] stats) {        
          int currentPacketsLoss = 0;
          ConcurrentHashMap<String, String> ssrcStats = new ConcurrentHashMap<>();
          
          // Only ssrc reports carrying packetsLost and packetsReceived are used. Loss is a percentage of this interval
          // alone, and the worst report wins. Example: received 1000 to 1200 and lost 10 to 30
          // gives 20 * 100 / 200 = 10%.
          for (StatsReport report : stats) {
              if (report.type.toString().equals("ssrc")) {
                  for (Value value : report.values) {
                      ssrcStats.put(value.name, value.value);
                  }
                  
                  if(ssrcStats.get("packetsLost") != null && ssrcStats.get("packetsReceived") != null){
                      int[] lastCounters = lastCountersBySsrc.get(report.id);
                      lastPacketsReceived = lastCounters == null ? 0 : lastCounters[0];
                      lastPacketsLost = lastCounters == null ? 0 : lastCounters[1];
                      int packetsLost = Integer.parseInt(ssrcStats.get("packetsLost"));   
                      int newPacketsReceived = Integer.parseInt(ssrcStats.get("packetsReceived")) - lastPacketsReceived;
                      int newPacketsLost = packetsLost - lastPacketsLost;
                      
                      int newPacketsLoss = 0;
                      
                      // A stream with no new packets counts as 0% loss, which also avoids dividing
                      // by zero.
                      if(newPacketsReceived != 0){
                          newPacketsLoss = newPacketsLost * 100 / newPacketsReceived;
                      }
                      
                      currentPacketsLoss = currentPacketsLoss < newPacketsLoss ? newPacketsLoss : currentPacketsLoss;
                      
                      // Brings the counter back to the report's cumulative packetsReceived, the
                      // baseline for the next poll.
                      lastPacketsReceived += newPacketsReceived;
                      lastPacketsLost = packetsLost;
                      lastCountersBySsrc.put(report.id, new int[] {lastPacketsReceived, lastPacketsLost});
                      
                      ssrcStats.clear();
                  }                 
              }
          }  
          
          // Below 5% is GOOD, 5 to 14% is AVERAGE, and 15% or more is BAD; for example, 10% gives
          // AVERAGE.
          final int excellentLossRate = 5;
          final int goodLossRate = 15;
          
          Quality newCallQuality;
          
          if (currentPacketsLoss < excellentLossRate) {
              newCallQuality = Quality.GOOD;
          } else if (currentPacketsLoss < goodLossRate) {
              newCallQuality = Quality.AVERAGE;
          } else {
              newCallQuality = Quality.BAD;
          }
          
          logAndToast("Stats: currPL: " + currentPacketsLoss);
          // Holds the lost count of the last ssrc report handled in this poll, not a sum over
          // streams.
          logAndToast("Stats: lastPL: " + lastPacketsLost);
          logAndToast("Stats: newQ: " + newCallQuality);
          
          // The listener is called on the stats thread, and only when the level differs from the
          // last one reported.
          if (callQuality.equals(newCallQuality) == false) {
        	  callQuality = newCallQuality;
        	  webrtcObserver.onCallQualityChanges(newCallQuality);
          }          
      }
  }
  
}
