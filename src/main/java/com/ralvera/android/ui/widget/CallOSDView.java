/*
 * Compact on-screen display of an ongoing call showing the opponent's name, the elapsed duration
 * and a call icon. drawCallState stores the call and refreshes the views; while the call waits for
 * an answer the duration is hidden and the icon plays the ringing animation. onClicked opens the
 * full call screen for the stored call, and tracking events are recorded through trackingSupport
 * and flushed when the view is detached. init must run before drawCallState so the animation
 * exists.
 */
package com.ralvera.android.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.Wiper;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.calls.CallsHandler;
import com.ralvera.android.ui.activity.CallActivity;
import com.ralvera.android.utils.Android;
import com.ralvera.client.calls.Call;

import java.util.UUID;

@SuppressLint("Registered")
public class CallOSDView extends RelativeLayout {
	
	private Call callDrawn;
	private final MixPanel.TrackingSupport trackingSupport = new MixPanel.TrackingSupport();
	
	protected TextView opponentName;
	protected TextView callStatus;
	protected ImageView callIcon;
	
	private Animation callIconAnimation;
	
	public CallOSDView(Context context) {
		super(context);
		trackingSupport.onCreated(context);
	}
	
	public CallOSDView(Context context, AttributeSet attrs) {
		super(context, attrs);
		trackingSupport.onCreated(context);
	}
	
	public static CallOSDView create(Context context) {
		return CallOSDView_.build(context);
	}
	
	protected void init() {
		callIconAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.ringing);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Sends any tracked events that are still queued before the view goes away.
		trackingSupport.flushEvents();
	}
	
    protected void onClicked() {
        final CallsHandler callsHandler = WiperApplication.getInstance().getCallsHandler();

        // Clicks do nothing when no call is drawn, the call has finished or the handler reports
        // calls unavailable.
        if (callDrawn == null || callDrawn.getState() == Call.State.CallFinished || !callsHandler.isCallsAvailable()) return; // Silently do nothing
        
        trackingSupport.track(MixPanel.Event.CALL_MAXIMIZED);
        
        // The call screen is opened by the UUID under which the active calls list the drawn call.
        UUID callUUID = callsHandler.getActiveCalls().idOf(callDrawn);
        CallActivity.actionDisplayCall(getContext(), callUUID);
    }
	
	public void drawCallState(Call call) {
		// A null call clears the stored call, so clicks are ignored, but leaves the shown texts
		// and animation as they were.
		callDrawn = call;
		
		if (call != null) {
			opponentName.setText(call.getOpponent().getName());
			callStatus.setText(Wiper.durationToString(call.getCallDuration()));
			
			// Additional controls updating
			final boolean isWaitingForAnswer = call.getState() == Call.State.WaitingForAnswer;
			// The duration text is hidden only while the call waits for an answer.
			Android.setViewVisible(callStatus, !isWaitingForAnswer);
			if (isWaitingForAnswer) {
				callIcon.startAnimation(callIconAnimation);
			} else {
				callIcon.clearAnimation();
			}
		}
	}
	
}
