/*
 * Runs the screen of an audio call. launch starts it with the target user id and call UUID, and
 * onCreate builds and registers one AudioCallHandler. The handler's callbacks drive
 * updateCallState, which switches the control view's outgoing mode, shows or fades the active view
 * and toggles the reconnecting banner. The control view reports answer, end and ended through the
 * Callback methods, which accept or reject the call and tell the call controller that ringing
 * stopped. Hardware keys, the proximity curtain and the back lock all use the ringing test from
 * CallActivity.
 */
package com.ralvera.android.ui.call;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.google.common.base.Optional;
import com.ralvera.AnalyticsEvents;
import com.ralvera.AndroidHelpers;
import com.ralvera.CallHandler;
import com.ralvera.CallOpponent;
import com.ralvera.CallPromise;
import com.ralvera.Contact;
import com.ralvera.SystemBars;
import com.ralvera.UiCallController;
import com.ralvera.UiUtils;
import com.ralvera.ViewUtils;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.call.widget.AudioCallActiveView;
import com.ralvera.android.ui.call.widget.AudioCallControlView;
import com.ralvera.android.ui.call.widget.CallInfoView;
import com.ralvera.client.calls.Call;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioCallActivity extends CallActivity implements AudioCallControlView.Callback
{
    private static final Logger log = LoggerFactory.getLogger(AudioCallActivity.class);


    protected View openChatView;
    protected View curtainView;
    protected View buttonsView;
    protected View parentLayout;
    protected View reconnectingView;

    protected CallInfoView callInfoView;
    protected AudioCallActiveView callActiveView;
    protected AudioCallControlView callControlView;

    protected CallHandler callHandler;

    private final UiCallController callManager = WiperApplication.getInstance().callController;


    public static void launch (Activity activity, Contact contact, CallPromise callPromise)
    {
        // A negative request code such as -1 makes Android start the activity without returning a
        // result. The new task flag starts the call screen as a new task.
        AudioCallActivity_.builderFor(activity)
            .setCallTargetUserId(contact.getAccount().toLong())
            .setUuid(callPromise.callID)
        .flags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .startForResult(-1);
    }


    protected final void updateCallState (Optional<Call> activeCall, Optional<Contact> contact)
    {
        if (activeCall.isPresent())
        {
            // The microphone check and back lock follow the call on every update. A ringing
            // incoming call, as isConnecting judges it, turns outgoing mode off, hides the chat
            // link and fades out the active view. Any other state turns outgoing mode on and shows
            // the active view.
            Call call = activeCall.get();
            this.checkMicrophone(call);
            updateBackBlocked(call);
            this.callInfoView.setCall(call);

            if (isConnecting(call)) {
                this.callControlView.setOutgoingMode(false);
                ViewUtils.setVisibleOrGone(openChatView, false);
                this.callActiveView.hideWithFade();
            } else {
                this.callControlView.setOutgoingMode(true);
                showActiveView();
            }
        }
        else
        {
            // Without a call, outgoing mode is on only when a contact is known.
            this.callControlView.setOutgoingMode(contact.isPresent());
        }

        // The banner shows only for a present call in the Reconnecting state. In landscape, the
        // button area turns semitransparent black while it shows and goes back to the shadow
        // drawable otherwise.
        boolean reconnecting = activeCall.isPresent() && activeCall.get().getState() == Call.State.Reconnecting;
        ViewUtils.setVisibleOrGone(this.reconnectingView, reconnecting);
        if (AndroidHelpers.isLandscape(this))
        {
            if (reconnecting) {
                this.buttonsView.setBackgroundColor(getResources().getColor(R.color.wiper_black_semitransparent));
            } else {
                this.buttonsView.setBackgroundResource(R.drawable.shadow_right);
            }
        }

        this.callInfoView.setContact(contact);
    }


    @Override
    public final void onCallChanged (Call call)
    {
        // A null call is treated as a lost connection: the user is told, and the activity finishes
        // with result code 0. Otherwise the handler is bound to the new call.
        if (call == null) {
            UiUtils.showConnectionLost();
            finishWithResult(0, null);
        } else {
            this.callHandler.bindCall(call);
        }
    }


    @Override
    protected final void setCurtainVisible (boolean visible)
    {
        // The curtain and main layout are always shown opposite each other. The system bars go
        // immersive under the curtain and back to fullscreen without it.
        ViewUtils.setVisibleOrGone(curtainView, visible);
        ViewUtils.setVisibleOrGone(parentLayout, !visible);
        View decorView = getWindow().getDecorView();
        if (visible) {
            SystemBars.setImmersiveMode(decorView, true);
        } else {
            SystemBars.setFullscreen(decorView);
        }
    }


    /**
     * Needs callControlView bound, since it makes this activity the control callback before the
     * handler starts the call view.
     */
    protected final void startCall ()
    {
        getSupportActionBar().hide();
        this.callControlView.setCallback(this);
        this.callHandler.startCallView();
    }


    protected void showActiveView ()
    {
        this.callActiveView.setCall(this.callHandler.callState.call.orNull());
        AudioCallActiveView activeView = this.callActiveView;
        // Fades in only from a hidden state. A running animation is cancelled so it cannot
        // override the fade, and alpha starts at zero. Clearing the listener drops any listener
        // left on the view's animator by an earlier animation.
        if (activeView.getVisibility() != View.VISIBLE) {
            activeView.animate().cancel();
            activeView.setAlpha(0f);
            activeView.setVisibility(View.VISIBLE);
            activeView.animate().alpha(1f).setListener(null);
        }
        ViewUtils.setVisibleOrGone(openChatView, true);
    }


    protected final void endCall ()
    {
        // Opens the chat with the call's peer, else with the known contact, else the people
        // screen, and finishes in every case.
        if (this.callHandler.callState.call.isPresent()) {
            CallOpponent opponent = this.callHandler.callState.call.get().getPeer();
            navigator.navigateToChatWithFlag(opponent.getPersonID(), false);
        } else if (this.callHandler.callState.contact.isPresent()) {
            Contact contact = this.callHandler.callState.contact.get();
            navigator.navigateToChatWithFlag(contact.getAccount(), false);
        } else {
            navigator.openPeople();
        }
        finish();
    }


    @Override
    public final void onAnswering ()
    {
        // Does nothing without a call. Otherwise it records the answer, accepts the call and tells
        // the controller that ringing stopped.
        Optional<Call> activeCall = this.callHandler.callState.call;
        if (activeCall.isPresent()) {
            trackEvent(AnalyticsEvents.incomingCall(Properties.CallIncomingResponse.ANSWER, false));
            activeCall.get().accept();
            this.callManager.onRingingStopped(activeCall.get());
        }
    }


    @Override
    public final void onEnding ()
    {
        Optional<Call> activeCall = this.callHandler.callState.call;
        // The tracked reason depends on the state, but the call is rejected in every state. The
        // active view fades out even when there is no call.
        if (activeCall.isPresent()) {
            Call call = activeCall.get();
            if (Call.State.InCall == call.getState()) {
                trackEvent(AnalyticsEvents.callEnded(Properties.CallEnded.FROM_CALL));
            } else if (Call.State.Connecting == call.getState()) {
                trackEvent(AnalyticsEvents.callEnded(Properties.CallEnded.FROM_ESTABLISHING));
            } else if (Call.State.Reconnecting == call.getState() && call.isVideoActive()) {
                trackEvent(AnalyticsEvents.incomingCall(Properties.CallIncomingResponse.IGNORE, false));
            }
            call.reject();
            this.callManager.onRingingStopped(call);
        }
        this.callActiveView.hideWithFade();
    }


    @Override
    public final void onEnded ()
    {
        finish();
    }


    @Override
    protected final Optional<Call> currentCall ()
    {
        return this.callHandler.callState.call;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Re-inflates before super, so the layout for the new configuration is bound again. Any
        // curtain update that super triggers then acts on the new views.
        setContentView(R.layout.activity_audio_call);
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        // A saved UUID replaces the one read from the intent, so a recreated activity keeps the
        // same call.
        if (savedInstanceState != null) {
            this.callUuid = savedInstanceState.getString("com.ralvera.android.call.UUID");
        }
        // The handler is created once, with the UUID and target id already filled in. It is
        // registered before super.onCreate adds the proximity observer.
        if (this.callHandler == null) {
            this.callHandler = new AudioCallHandler(this.callUuid, this.callTargetUserId);
            addCallbackHandler(this.callHandler);
        }
        super.onCreate(savedInstanceState);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
        boolean result = true;
        // Volume keys are consumed only while an incoming call rings, where they stop the ringing.
        // Otherwise false lets the system change the volume.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            Optional<Call> activeCall = this.callHandler.callState.call;
            if (activeCall.isPresent() && isConnecting(activeCall.get())) {
                this.callManager.onRingingStopped(activeCall.get());
            } else {
                result = false;
            }
        } else  if (this.callControlView != null && keyCode == KeyEvent.KEYCODE_HEADSETHOOK ){
            Optional<Call> activeCall = this.callHandler.callState.call;
            if (activeCall.isPresent() && isConnecting(activeCall.get())) {
                this.callControlView.answer();
            } else {
                this.callControlView.end();
            }
        } else {
            result = super.onKeyDown(keyCode, keyEvent);
        }
        return result;
    }


    @Override
    protected void onPause()
    {
        this.callInfoView.setCall(null);
        this.callActiveView.setCall(null);
        super.onPause();
    }

    /**
     * Forwards call updates to this activity's views. Audio calls have no video surfaces, so both
     * view getters return absent.
     */
    final class AudioCallHandler extends CallHandler
    {
        public AudioCallHandler (String callUuid, long callTargetUserId)
        {
            super(callUuid, callTargetUserId);
        }

        @Override
        public final void onCallChanged (Optional<Call> activeCall, Optional<Contact> callContact)
        {
            updateCallState(activeCall, callContact);
        }


        @Override
        public final void onCallEnded (@Nullable Call call)
        {
            // A missing call opens the people screen, while a known call is logged and checked for
            // the microphone. The activity finishes either way.
            if (call == null) {
                log.info("Finishing as no call found");
                navigator.openPeople();
            } else {
                log.info("Call finished {}", call.getId());
                checkMicrophone(call);
            }
            AudioCallActivity.this.finish();
        }


        @Override
        public final Optional<GLSurfaceView> getRemoteView ()
        {
            return Optional.absent();
        }


        @Override
        public final void onCallStarted (Call call)
        {
            log.info("Call established {}", call.getId());
            // On connection the active view appears and the back lock is recomputed, which frees
            // back once the call is no longer ringing.
            showActiveView();
            updateBackBlocked(call);
        }


        @Override
        public final Optional<GLSurfaceView> getLocalView ()
        {
            return Optional.absent();
        }
    }
}
