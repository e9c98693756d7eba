/*
 * Animated status indicator for a call: a top image, a status text and a lock image behind them,
 * set up by setCallStatus from one of four CallStatus values. The animations chain through this
 * view's AnimationListener: when one ends, onAnimationEnd starts the next, alternating fade in and
 * fade out, or restarting the rotation while ESTABLISHING, which keeps them looping. The detached
 * flag stops the chain while the view is off-window, and onAttachedToWindow restarts it for the
 * current status. initialize must run before setCallStatus, since it creates the animations.
 */
package com.ralvera.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.utils.CodeStyle;

public class CallStatusView extends LinearLayout implements Animation.AnimationListener {

	public enum CallStatus {
		INCOMING (0),
		OUTGOING (1),
        ESTABLISHING (2),
        ON_CALL (3);
        
        private final int label;
        
        CallStatus(int label) {
            this.label = label;
        }
    }
    
/*
 *  UI elements 
 */
	protected ImageView imageTop;
	protected TextView statusText;
	protected ImageView imageBack;
	
/*
 *  Animations section
 */
	private static final int ANIMATION_FADE_PERIOD_LONG = 4000; // ms
	/**
	 * Fade duration for every status except ON_CALL, which uses the long period.
	 */
	private static final int ANIMATION_FADE_PERIOD_MEDIUM = 1500; // ms
	private Animation animationRotate;
	private Animation animationFadeIn;
	private Animation animationFadeOut;
	
	/**
	 * Null until the first setCallStatus; onAttachedToWindow checks it before restarting
	 * animations.
	 */
	private CallStatus callStatus;
	
	/**
	 * Set on detach and cleared on the next attach; while set, onAnimationEnd starts nothing.
	 */
	private boolean detached;
	
	public static CallStatusView create(Context context) {
		return CallStatusView_.build(context);
	}
	
	public CallStatusView(Context context) {
		super(context);
	}
	
	public CallStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        
        // Set before clearing, so any end callback the clearing causes does not restart the chain.
        detached = true;
        imageTop.clearAnimation();
        statusText.clearAnimation();
    }
	
	@Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        // Restarts only after a real detach, so the first attach starts nothing and setCallStatus
        // does the first start.
        if (detached) {
            detached = false;
            if (callStatus != null) {
                setImageAnimation(callStatus);
                setTextAnimation(callStatus);
            }
        }
    }
	
	protected void initialize() {
		animationRotate  = AnimationUtils.loadAnimation(getContext(), R.anim.full_rotate);
		animationFadeIn  = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
		animationFadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);	
		
		animationRotate.setAnimationListener(this);
		animationFadeIn.setAnimationListener(this);
		animationFadeOut.setAnimationListener(this);
	}
	
	public void setCallStatus(CallStatus callStatus) {
		// Repeating the current status is ignored, so running animations are not restarted.
		if (this.callStatus == callStatus) return;
		else this.callStatus = callStatus;
		
		// Configure animations
		setAnimationPeriod(this.callStatus);
    	
        // Configure drawables and text with applying animations
		setImageBack(this.callStatus);
        // Durations are set above before these start, so the first fade already uses the new
        // period.
        setImageAnimation(this.callStatus);
        setTextAnimation(this.callStatus);
	}
	
	private void setAnimationPeriod(CallStatus callStatus) {
		if (CallStatus.ON_CALL == callStatus) {
    		animationFadeIn.setDuration(ANIMATION_FADE_PERIOD_LONG);
    		animationFadeOut.setDuration(ANIMATION_FADE_PERIOD_LONG);
    	}
    	else {
    		animationFadeIn.setDuration(ANIMATION_FADE_PERIOD_MEDIUM);
    		animationFadeOut.setDuration(ANIMATION_FADE_PERIOD_MEDIUM);
    	}
	}
	
	private void setImageBack(CallStatus callStatus) {
		// ON_CALL gets the aqua lock, every other status the white one.
		if (CallStatus.ON_CALL == callStatus) imageBack.setImageDrawable(getResources().getDrawable(R.drawable.ic_lock_aqua));
    	else imageBack.setImageDrawable(getResources().getDrawable(R.drawable.ic_lock_white));
	}
	
	private void setImageAnimation(CallStatus callStatus) {
		switch (callStatus) {
	    	case INCOMING:
	    		// Falls through: same image and animation as OUTGOING
	    	case OUTGOING:
	    		imageTop.setImageDrawable(getResources().getDrawable(R.drawable.ic_circle_full_white));
	    		fadeAnimation(imageTop, animationFadeIn);
				break;
	    	case ESTABLISHING:
	    		imageTop.setImageDrawable(getResources().getDrawable(R.drawable.ic_circle_semi_white));
				rotateAnimation(imageTop);
				break;
	    	case ON_CALL: 
	    		imageTop.setImageDrawable(getResources().getDrawable(R.drawable.ic_circle_filled_white));
	    		fadeAnimation(imageTop, animationFadeIn);
				break;
	    	default:
	    		break;
    	}
	}
	
	private void setTextAnimation(CallStatus callStatus) {
		switch (callStatus) {
    		case INCOMING:
    			statusText.setText(getResources().getString(R.string.call_status_incoming));
    			fadeAnimation(statusText, animationFadeIn); 
    			break;
		    case OUTGOING:
		    	statusText.setText(getResources().getString(R.string.call_status_outgoing));
		    	fadeAnimation(statusText, animationFadeIn);
				break;
		    case ESTABLISHING:
		    	statusText.setText(getResources().getString(R.string.call_status_establishing));
		    	fadeAnimation(statusText, animationFadeIn);
				break;
			case ON_CALL:
				statusText.setText(getResources().getString(R.string.call_status_on_call));
				// While on a call the text stays still; onAnimationEnd also skips the text for
				// ON_CALL.
				statusText.clearAnimation();
				break;
		    default:
		    	break;
    	}
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		if (detached) return;
		// While ESTABLISHING the image rotates again; otherwise it gets the fade opposite to the
		// one that ended, so on a call a 4000 ms fade in is followed by a 4000 ms fade out and so
		// on.
		if (CallStatus.ESTABLISHING == callStatus) rotateAnimation(imageTop);
    	else fadeAnimation(imageTop, animation);
		
		if (CallStatus.ON_CALL != callStatus) fadeAnimation(statusText, animation);
	}

	@Override
	public void onAnimationStart(Animation animation) {
		CodeStyle.noop();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		CodeStyle.noop();
	}
	
	private void fadeAnimation(View view, Animation animation) {
		// Starts the opposite of the animation passed: fade in gives fade out, and anything else
		// (fade out or rotate) gives fade in, so the first call from setImageAnimation with
		// animationFadeIn starts a fade out.
		if (animationFadeIn.equals(animation)) view.startAnimation(animationFadeOut);
    	else view.startAnimation(animationFadeIn);
	}
	
	private void rotateAnimation(View view) {
		view.startAnimation(animationRotate);
	}
}
