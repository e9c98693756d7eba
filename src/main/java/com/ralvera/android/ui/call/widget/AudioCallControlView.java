/*
 * Animates the answer and end buttons of an audio call and reports progress through Callback. The
 * answering and ending flags make answer and end act once each, and answer is refused once ending
 * has begun. In outgoing mode, or after answer's animation ends, the answer button is hidden and
 * the end button is centered. Becoming visible in the window, or switching outgoing mode, replays
 * the entry animation: the end button grows in for outgoing calls, otherwise the answer button
 * rings. end reports onEnding at once and onEnded when its 300 ms animation finishes.
 */
package com.ralvera.android.ui.call.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Property;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.ralvera.AndroidHelpers;

public class AudioCallControlView extends FrameLayout {
	
	public interface Callback {
		void onAnswering();
		
		void onEnding();
		
		void onEnded();
	}
	
	protected View answerCall;
	protected View endCall;
	protected View endIcon;
	
	protected Animation ringAnimation;
	
	private Callback callback;
	
	private boolean ending;
	private boolean answering;
	private boolean outgoingMode;
	
	private final AnimatorListenerAdapter resetListener = new ResetAnimationListener();
	private final AnimatorListenerAdapter endListener = new EndAnimationListener();
	
	public AudioCallControlView(Context context) {
		super(context);
	}

	public AudioCallControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
		
	private void updateForVisibility(int visibility) {
		// Nothing replays while answering, so a later visibility change neither restarts the
		// ringing nor regrows the end button.
		if ((visibility == View.VISIBLE) && !answering) {			
			if (outgoingMode) {
				hideAnswerAndCenterEnd();
				
				AnimatorSet set = new AnimatorSet();
				set.setDuration(500);
				set.playTogether(
						ObjectAnimator.ofFloat(endCall, View.SCALE_X, 0.15f, 1),
						ObjectAnimator.ofFloat(endCall, View.SCALE_Y, 0.15f, 1));
				set.start();
				
				// The icon fade waits 300 ms and then runs for 200 ms.
				ObjectAnimator animator = ObjectAnimator.ofFloat(endIcon, View.ALPHA, 0, 1);
				animator.setStartDelay(300);
				animator.setDuration(200);
				animator.start();
				
			} else {
				answerCall.startAnimation(ringAnimation);
			}
		}
	}
	
	private void hideAnswerAndCenterEnd() {
		answerCall.setVisibility(GONE);		
		FrameLayout.LayoutParams params = (LayoutParams) endCall.getLayoutParams();
		params.gravity = Gravity.CENTER;
		endCall.setLayoutParams(params);
	}
	
	/**
	 * The X position at which the answer button sits centered; for example, a 600 px wide view and
	 * a 120 px button give 240.
	 */
	private int getXShift() {
		 return (getWidth() - answerCall.getWidth()) / 2;
	}
	
	private int getYShift() {
		return (getHeight() - answerCall.getHeight()) / 2;
	}

// ----- Event handlers --------------------------------------------------------------------------------------------------
	
	public final void answer() {
		if (!answering && !ending) {
			answering = true;
			
			// Hide
			answerCall.clearAnimation();
			
			boolean landscape = AndroidHelpers.isLandscapeActivity(getContext());
			
			// Landscape moves along Y and portrait along X. In both cases the button ends centered
			// while turning 135 degrees and the end button fades out.
			Property<View, Float> property = landscape ? View.Y : View.X; 
			AnimatorSet set = new AnimatorSet();
			set.addListener(resetListener);
			set.setDuration(500);
			set.playTogether(
					ObjectAnimator.ofFloat(answerCall, property, landscape ? getYShift() : getXShift()),
					ObjectAnimator.ofFloat(answerCall, View.ROTATION, 135),
					ObjectAnimator.ofFloat(endCall, View.ALPHA, 0));
			
			set.start();
			
			// Fade in ending
			AnimatorSet fadeIn = new AnimatorSet();
			fadeIn.setStartDelay(500);
			fadeIn.setDuration(300);
			fadeIn.playTogether(
							ObjectAnimator.ofFloat(endCall, View.ALPHA, 0.5f, 1),
							ObjectAnimator.ofFloat(answerCall, View.ALPHA, 0));
			
			fadeIn.start();
			
			if (callback != null) {
				callback.onAnswering();
			}
		}
	}
	
	public final void end() {
		if (!ending) {
			ending = true;
			AnimatorSet set = new AnimatorSet();
			set.addListener(endListener);
			set.setDuration(300);
			// When only the end button is showing (answered or outgoing) it shrinks and its icon
			// fades; otherwise both buttons fade out together.
			if (answering || outgoingMode) {
				set.playTogether(
						ObjectAnimator.ofFloat(endCall, View.SCALE_X, 0.15f),
						ObjectAnimator.ofFloat(endCall, View.SCALE_Y, 0.15f));

				ObjectAnimator animator = ObjectAnimator.ofFloat(endIcon, View.ALPHA, 0);
				animator.setDuration(200);
				animator.start();
				
			} else {
				set.playTogether(				
						ObjectAnimator.ofFloat(endCall, View.ALPHA, 0),
						ObjectAnimator.ofFloat(answerCall, View.ALPHA, 0));
			}
				
			set.start();
			
			if (callback != null) {
				callback.onEnding();
			}
		}
	}
	
	@Override protected void onWindowVisibilityChanged(int visibility) {
	    super.onWindowVisibilityChanged(visibility);
	    updateForVisibility(visibility);
	}
	
	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	
	public void setOutgoingMode(boolean outgoingMode) {
		if (this.outgoingMode != outgoingMode) {
			this.outgoingMode = outgoingMode;
			// Using the current window visibility applies the switch at once when on screen; when
			// not visible nothing runs now, and onWindowVisibilityChanged replays it later.
			updateForVisibility(getWindowVisibility());
		}
	}

	final class EndAnimationListener extends AnimatorListenerAdapter {
		@Override public final void onAnimationEnd(Animator animation) {
			if (callback != null) {
				callback.onEnded();
			}
		}	
	}
	
	/**
	 * Runs after answer's move, so the end button takes the center once the answer button is gone.
	 */
	final class ResetAnimationListener extends AnimatorListenerAdapter {
		@Override public final void onAnimationEnd(Animator animation) {
			hideAnswerAndCenterEnd();
		}	
	}
}
