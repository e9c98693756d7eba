/*
 * Shows the mute and speaker toggles for an active audio call and keeps them in step with a Call.
 * setCall moves the one listener to the new call and refreshes the buttons, and the listener,
 * given the main-thread executor, refreshes them again on each call notification. setupLayout must
 * run after both buttons are assigned, since updateButtons uses them. It also sizes the parent to
 * one button dimension plus padding once a call is present. Clicks go through toggleMute and
 * toggleSpeaker, which flip the call's state, redraw the buttons and record an analytics event.
 */
package com.ralvera.android.ui.call.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.ralvera.AnalyticsEvents;
import com.ralvera.AndroidHelpers;
import com.ralvera.ExecutorObserver;
import com.ralvera.MainThreadExecutor;
import com.ralvera.MixpanelTracker;
import com.ralvera.android.R;
import com.ralvera.client.calls.Call;

@SuppressLint("Registered")
public class AudioCallActiveView extends RelativeLayout {
	
	public interface Callback {}
	
	protected ToggleButton speakerButton;
	protected ToggleButton muteButton;
	
	private final CallListener callListener = new CallListener();
	private final MixpanelTracker tracker = new MixpanelTracker();

	private Callback callback;
	
	private Call call;

	/**
	 * Read once in setupLayout; it chooses whether the parent's width or its height is fixed.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private boolean landscape;

	public AudioCallActiveView(Context context) {
		super(context);
		MixpanelTracker.ignoreContext(context);
	}
	
	public AudioCallActiveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		MixpanelTracker.ignoreContext(context);
	}

	/**
	 * With no call both toggles are disabled and unchecked. Otherwise mute is checked when audio
	 * is disabled, so its checked state is the inverse of isAudioEnabled.
	 */
	private void updateButtons(Call call) {
		if (call == null) {
			muteButton.setEnabled(false);
			speakerButton.setEnabled(false);
			muteButton.setChecked(false);
			speakerButton.setChecked(false);
		} else {
			muteButton.setEnabled(true);
			speakerButton.setEnabled(true);
			muteButton.setChecked(!call.isAudioEnabled());
			speakerButton.setChecked(call.isSpeakerOn());
		}
	}

	protected final void setupLayout() {
		landscape = AndroidHelpers.isLandscapeActivity(getContext());
		updateButtons(null);
		
		// Layout passes before a call is set leave the listener registered; the first pass with a
		// call removes it, so the parent is sized only once.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override public final void onGlobalLayout() {
				if (call != null) {
					View parent = (View) getParent();
					
					int sizePixels;
					// Example: in landscape, with 8 px left and right padding and a 48 px button
					// size, the parent's width becomes 64 px.
					if (landscape) {
						sizePixels = parent.getPaddingLeft() + parent.getPaddingRight() 
								+ ((int) parent.getResources().getDimension(R.dimen.video_call_button_size));
					} else {
						sizePixels = parent.getPaddingBottom() + parent.getPaddingTop() 
								+ ((int) parent.getResources().getDimension(R.dimen.video_call_button_size));
					}
					
					if (landscape) {
						parent.getLayoutParams().width = sizePixels;
					} else {
						parent.getLayoutParams().height = sizePixels;
					}
					
					parent.requestLayout();
					
					if (callback != null) {
					}
					
					// noinspection deprecation
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
	}

	protected final void toggleMute() {
		if (call != null) {
			call.setAudioEnabled(!call.isAudioEnabled());
			updateButtons(call);

			// The state is read back after setting it, so the event records what the call reports
			// rather than what was requested.
			if (call.isAudioEnabled()) {
				tracker.onEvent(AnalyticsEvents.MUTE_DEACTIVATED);
			} else {
				tracker.onEvent(AnalyticsEvents.MUTE_ACTIVATED);
			}
		}
	}

	protected final void toggleSpeaker() {
		if (call != null) {
			call.setSpeakerOn(!call.isSpeakerOn());
			updateButtons(call);

			if (call.isSpeakerOn()) {
				tracker.onEvent(AnalyticsEvents.SPEAKER_ACTIVATED);
			} else {
				tracker.onEvent(AnalyticsEvents.SPEAKER_DEACTIVATED);
			}
		}
	}
	
	public final void hideWithFade() {
		// A view that is already gone is left alone; cancelling first drops any fade still running
		// before a new one starts.
		if (getVisibility() != View.GONE) {
			animate().cancel();
			animate().alpha(0).setListener(new AnimatorListenerAdapter() {
				@Override public final void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					setVisibility(View.GONE);
				}
			});
		}
	}
	
	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		if (call != null) {
			call.addListener(callListener);
		}
	}
	
	/**
	 * Stops notifications once the view leaves the window; onAttachedToWindow registers again if a
	 * call is still set.
	 */
	@Override protected void onDetachedFromWindow() {
		if (call != null) {
			call.removeListener(callListener);
		}
		
		super.onDetachedFromWindow();
		MixpanelTracker.noOp();
	}
	
	/**
	 * Passing null only detaches the listener from the old call and disables the buttons.
	 */
	public void setCall(Call call) {
		if (this.call != null) {
			this.call.removeListener(callListener);
		}
		
		this.call = call;
		
		if (this.call != null) {
			this.call.addListener(callListener);
		}
		
		updateButtons(call);
	}
	
	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	
	/**
	 * It is given the main-thread executor because handle changes the button views.
	 */
	final class CallListener extends ExecutorObserver<Call> implements Call.Listener {	
		
		public CallListener() {
			super(MainThreadExecutor.getInstance());
		}
	
		@Override public final void onCallEnded(Call call) {}
	
		@Override public final void onCallStarted(Call call) {
		}
		
		@Override public final void handle(Call notification) {
			updateButtons(notification);
		}	
	}
}
