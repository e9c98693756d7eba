/*
 * Base for call screens, holding the call UUID, the target user id and the rules shared by audio
 * and video calls. A CallStateObservable reports proximity changes to CallStateListener, which
 * asks the subclass to show or hide the curtain. Back presses stay blocked until updateBackBlocked
 * sees a call that is not ringing incoming. A missing microphone raises one dialog whose OK sends
 * a connectivity error to the call and finishes. The window shows over the lock screen and keeps
 * the screen on.
 */
package com.ralvera.android.ui.call;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import com.google.common.base.Optional;
import com.ralvera.CallPromise;
import com.ralvera.CallStateObservable;
import com.ralvera.CallStatus;
import com.ralvera.Contact;
import com.ralvera.utils.observers.Observer;
import com.ralvera.ProximitySensor;
import com.ralvera.SystemBars;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.util.activity.WiperActivity;
import com.ralvera.client.calls.Call;

import javax.annotation.Nonnull;

public abstract class CallActivity extends WiperActivity
{
    protected String callUuid;
    protected long callTargetUserId;
    private boolean microphoneErrorShown;
    /**
     * Starts true, so back is ignored until the first updateBackBlocked call.
     */
    private boolean backBlocked = true;

    final CallStateObservable callStateObservable = new CallStateObservable(this, new CallStateListener());
    private final CallDialogClickListener dialogClickListener = new CallDialogClickListener();


    public CallActivity()
    {
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Attached here, not in the constructor: the handler reads the sensor service at once,
        // which an activity only has from onCreate on.
        addCallbackHandler(this.callStateObservable);
        super.onCreate(savedInstanceState);
    }


    public static boolean startCallActivity (Activity activity, Contact contact, boolean videoCall)
    {
        boolean started;
        CallPromise callPromise = WiperApplication.getInstance().callController.initiateCall(contact, videoCall);
        // Returns false without launching anything when the controller's call future is already
        // cancelled. True means a screen was launched, not that the call connected.
        if (callPromise.future.isCancelled()) {
            started = false;
        } else {
            if (videoCall) {
                VideoCallActivity.start(activity, contact, callPromise);
            } else {
                AudioCallActivity.launch(activity, contact, callPromise);
            }
            activity.overridePendingTransition(R.anim.slide_down_enter, R.anim.nothing);
            started = true;
        }
        return started;
    }


    protected static boolean isConnecting (@Nonnull Call activeCall)
    {
        // An incoming call in Connecting that is not reconnecting gives true. An outgoing call in
        // the same state gives false.
        return activeCall.isIncoming() && Call.State.Connecting == activeCall.getState() && !activeCall.isReconnecting();
    }


    public abstract void onCallChanged (Call call);


    protected final void updateBackBlocked (@Nonnull Call call)
    {
        this.backBlocked = isConnecting(call);
    }


    protected abstract void setCurtainVisible (boolean curtainVisible);


    final class CallStateListener
        implements Observer
    {
        @Override
        public final void handleUpdate (Object obj)
        {
            ProximitySensor proximitySensor = (ProximitySensor) obj;
            com.google.common.base.Optional<Call> activeCall = currentCall();
            // The curtain shows only when the sensor reads near and a call exists that is not
            // ringing incoming.
            CallActivity.this.setCurtainVisible(proximitySensor.near && activeCall.isPresent() && !isConnecting(activeCall.get()));
        }
    }


    final class CallDialogClickListener
        implements DialogInterface.OnClickListener
    {
        @Override
        public final void onClick (DialogInterface dialogInterface, int i)
        {
            // asSet yields zero or one call, so only a current call gets the event. The activity
            // finishes with result 0 either way.
            for (Call call : currentCall().asSet()) {
                call.onEvent(CallStatus.connectivityError);
            }
            finishWithResult(0, null);
        }
    }


    protected final void checkMicrophone (Call call)
    {
        // The flag limits the dialog to once per activity instance, however many updates report no
        // microphone.
        if (!call.isMicrophoneAvailable() && !this.microphoneErrorShown)
        {
            logger.error("microphone is unavailable for {} call {}",
                    call.isVideoActive() ? "incoming" : "outgoing", call.getId());

            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_launcher)
                    .setMessage(R.string.call_no_mic_available)
                                .setPositiveButton(android.R.string.ok, this.dialogClickListener)
                                .create();
            alertDialog.show();
            this.microphoneErrorShown = true;
        }
    }


    @Override
    public void finish()
    {
        super.finish();
        // Set after super.finish so that the slide-down exit animation applies when this screen
        // closes.
        overridePendingTransition(R.anim.nothing, R.anim.slide_down_exit);
    }


    protected abstract com.google.common.base.Optional<Call> currentCall ();



    @Override
    public void onAttachedToWindow()
    {
        // Lets the call screen appear over the lock screen, wake the display and keep it on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onAttachedToWindow();
    }


    @Override
    public void onBackPressed()
    {
        if (!this.backBlocked) {
            super.onBackPressed();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        CallStateObservable c = this.callStateObservable;
        // Without a navigation bar, the proximity observers are notified again, so the curtain and
        // its system bar mode are applied again after the change.
        if (!SystemBars.hasNavigationBar(c.activity)) {
            c.proximitySensor.notifyObservers();
        }
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Saved under the key AudioCallActivity.onCreate restores it from.
        outState.putString("com.ralvera.android.call.UUID", this.callUuid);
        super.onSaveInstanceState(outState);
    }

}
