package com.ralvera.android.ui.call;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.View;

import com.google.common.base.Optional;
import com.ralvera.AnalyticsEvents;
import com.ralvera.CallHandler;
import com.ralvera.CallPromise;
import com.ralvera.Contact;
import com.ralvera.SystemBars;
import com.ralvera.UiCallController;
import com.ralvera.UiUtils;
import com.ralvera.ViewUtils;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.call.widget.CallInfoView;
import com.ralvera.android.ui.call.widget.VideoCallActiveView;
import com.ralvera.android.ui.call.widget.VideoCallControlView;
import com.ralvera.client.calls.Call;

import javax.annotation.Nullable;

/**
 * Incoming and active video call: the remote picture fills the screen, the local one sits in a
 * corner, and the controls are those of the audio call plus the camera.
 */
public class VideoCallActivity extends CallActivity implements VideoCallControlView.CallControlListener, VideoCallActiveView.DragAreaHost
{
    protected View curtainView;
    protected View parentLayout;
    protected GLSurfaceView localView;
    protected GLSurfaceView remoteView;

    protected CallInfoView callInfoView;
    protected VideoCallActiveView callActiveView;
    protected VideoCallControlView callControlView;

    protected CallHandler callHandler;

    private final UiCallController callManager = WiperApplication.getInstance().callController;


    public static void start (Activity activity, Contact contact, CallPromise callPromise)
    {
        VideoCallActivity_.builder(activity)
            .setCallTargetUserId(contact.getAccount().toLong())
            .setUuid(callPromise.callID)
        .flags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .startForResult(-1);
    }


    protected final void startCall ()
    {
        this.callControlView.setCallback(this);
        this.callActiveView.setCallback(this);
        this.callHandler.startCallView();
    }


    protected final void updateCallState (Optional<Call> activeCall, Optional<Contact> contact)
    {
        if (activeCall.isPresent())
        {
            Call call = activeCall.get();
            checkMicrophone(call);
            updateBackBlocked(call);
            this.callInfoView.setCall(call);
            this.callControlView.setOutgoingMode(!isConnecting(call));
            this.callActiveView.setCall(isConnecting(call) ? null : call);
        }
        else
        {
            this.callControlView.setOutgoingMode(contact.isPresent());
        }
        this.callInfoView.setContact(contact);
    }


    @Override
    public final void onCallChanged (Call call)
    {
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
        ViewUtils.setVisibleOrGone(curtainView, visible);
        ViewUtils.setVisibleOrGone(parentLayout, !visible);
        View decorView = getWindow().getDecorView();
        if (visible) {
            SystemBars.setImmersiveMode(decorView, true);
        } else {
            SystemBars.setFullscreen(decorView);
        }
    }


    @Override
    protected final Optional<Call> currentCall ()
    {
        return this.callHandler.callState.call;
    }


    @Override
    public final void onSlideStarted ()
    {
        Optional<Call> activeCall = this.callHandler.callState.call;
        if (activeCall.isPresent()) {
            trackEvent(AnalyticsEvents.incomingCall(Properties.CallIncomingResponse.ANSWER, true));
            activeCall.get().accept();
            this.callManager.onRingingStopped(activeCall.get());
        }
    }


    @Override
    public final void onDismissStarted ()
    {
        Optional<Call> activeCall = this.callHandler.callState.call;
        if (activeCall.isPresent()) {
            activeCall.get().reject();
            this.callManager.onRingingStopped(activeCall.get());
        }
        this.callActiveView.fadeOut();
    }


    @Override
    public final void onDismissed ()
    {
        finish();
    }


    @Override
    public final void onLayoutReady ()
    {
    }


    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        if (savedInstanceState != null) {
            this.callUuid = savedInstanceState.getString("com.ralvera.android.call.UUID");
        }
        if (this.callHandler == null) {
            this.callHandler = new VideoCallHandler(this.callUuid, this.callTargetUserId);
            addCallbackHandler(this.callHandler);
        }
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void onPause ()
    {
        this.callInfoView.setCall(null);
        this.callActiveView.setCall(null);
        super.onPause();
    }


    final class VideoCallHandler extends CallHandler
    {
        public VideoCallHandler (String callUuid, long callTargetUserId)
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
            if (call == null) {
                navigator.openPeople();
            } else {
                checkMicrophone(call);
            }
            VideoCallActivity.this.finish();
        }

        @Override
        public final void onCallStarted (Call call)
        {
            callActiveView.setCall(call);
            updateBackBlocked(call);
        }

        @Override
        public final Optional<GLSurfaceView> getLocalView ()
        {
            return Optional.fromNullable(localView);
        }

        @Override
        public final Optional<GLSurfaceView> getRemoteView ()
        {
            return Optional.fromNullable(remoteView);
        }
    }
}
