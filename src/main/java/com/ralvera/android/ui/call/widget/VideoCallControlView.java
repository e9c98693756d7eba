/*
 * Animates the answer and end buttons of an incoming or outgoing call and reports progress to a
 * CallControlListener. When the window becomes visible, an entrance chosen by the outgoing flag
 * plays. Answering slides the answer button to the center while the end button fades back in.
 * Ending shrinks or fades the buttons before onDismissed fires. The sliding and dismissing flags
 * are set but never cleared here, so each instance answers at most once and dismisses at most
 * once.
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

public class VideoCallControlView extends FrameLayout {

    /**
     * The reset listener runs when the slide animation ends, and the dismiss listener runs when
     * the dismiss animation ends.
     */
    private final AnimatorListenerAdapter resetListener = new ResetListener();
    private final AnimatorListenerAdapter dismissListener = new DismissListener();
    private CallControlListener callback;

    protected View answerButton;

    protected View endCallButton;

    protected View endIcon;

    protected Animation showAnimation;

    private boolean outgoing;
    private boolean sliding;
    private boolean dismissing;


    public VideoCallControlView(Context context) {
        super(context);
    }

    public VideoCallControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateVisibility(int visibility) {
        // The entrance plays only when the window is visible, and never once sliding has started.
        if (visibility == VISIBLE && !sliding) {

            if (outgoing) {
                resetLayout();

                // Outgoing entrance: the centered end button grows from 15% to full size over 500
                // ms. Its icon fades in from 300 ms to 500 ms, so both finish together.
                AnimatorSet set = new AnimatorSet();
                set.setDuration(500);
                set.playTogether(
                        ObjectAnimator.ofFloat(endCallButton, View.SCALE_X, 0.15f, 1f),
                        ObjectAnimator.ofFloat(endCallButton, View.SCALE_Y, 0.15f, 1f));
                set.start();

                ObjectAnimator iconAnimator = ObjectAnimator.ofFloat(endIcon, View.ALPHA, 0.0f, 1.0f);
                iconAnimator.setStartDelay(300);
                iconAnimator.setDuration(200);
                iconAnimator.start();

            } else {
                answerButton.startAnimation(showAnimation);
            }
        }
    }

    /**
     * Hides the answer button and centers the end button. Used for the outgoing entrance and again
     * after a slide finishes.
     */
    private void resetLayout() {
        answerButton.setVisibility(GONE);
        LayoutParams params = (LayoutParams) endCallButton.getLayoutParams();
        params.gravity = Gravity.CENTER;
        endCallButton.setLayoutParams(params);
    }

    /**
     * The x offset that centers the answer button. For example, a width of 600 and a button of 120
     * give 240.
     */
    private int getXShift() {
        return (getWidth() - answerButton.getWidth()) / 2;
    }

    private int getYShift() {
        return (getHeight() - answerButton.getHeight()) / 2;
    }


    public final void slideAnswerAway() {
        if (sliding || dismissing) {
            return;
        }

        sliding = true;


        answerButton.clearAnimation();

        boolean horizontal = AndroidHelpers.isLandscapeActivity(getContext());
        // In landscape the answer button moves along Y to the vertical center; otherwise it moves
        // along X to the horizontal center.
        Property<View, Float> coord = horizontal ? Y : View.X;

        AnimatorSet set = new AnimatorSet();
        set.addListener(resetListener);
        set.setDuration(500);
        set.playTogether(
                ObjectAnimator.ofFloat(answerButton, coord, horizontal ?
                        (float) getYShift() :
                        getXShift()),
                ObjectAnimator.ofFloat(endCallButton, View.ALPHA, 0f));

        set.start();

        // Fade effect
        AnimatorSet fadeSet = new AnimatorSet();
        // Starts as the 500 ms slide ends. The end button goes from half opacity to full over 300
        // ms while the answer button fades out, about 800 ms in total.
        fadeSet.setStartDelay(500);
        fadeSet.setDuration(300);
        fadeSet.playTogether(
                ObjectAnimator.ofFloat(endCallButton, View.ALPHA, 0.5f, 1f),
                ObjectAnimator.ofFloat(answerButton, View.ALPHA, 0f));
        fadeSet.start();

        if (callback != null) {
            callback.onSlideStarted();
        }
    }

    public final void startDismiss() {
        // Taps that arrive while a dismiss is already running are ignored.
        if (dismissing) return;

        dismissing = true;

        AnimatorSet set = new AnimatorSet();
        set.addListener(dismissListener);
        set.setDuration(300);

        // Shrinks to the same 15% scale the outgoing entrance starts from. The icon fades within
        // 200 ms, before the 300 ms set ends.
        if (sliding || outgoing) {
            // Compress to center
            set.playTogether(
                    ObjectAnimator.ofFloat(endCallButton, View.SCALE_X, 0.15f),
                    ObjectAnimator.ofFloat(endCallButton, View.SCALE_Y, 0.15f)
            );

            ObjectAnimator iconAnimator = ObjectAnimator.ofFloat(endIcon, View.ALPHA, 0f);
            iconAnimator.setDuration(200);
            iconAnimator.start();

        } else {
            // Fade out
            set.playTogether(
                    ObjectAnimator.ofFloat(endCallButton, View.ALPHA, 0f),
                    ObjectAnimator.ofFloat(answerButton, View.ALPHA, 0f)
            );
        }

        set.start();

        // onDismissStarted fires immediately. onDismissed fires only when the set ends, through
        // DismissListener.
        if (callback != null) {
            callback.onDismissStarted();
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateVisibility(visibility);
    }

    public void setCallback(CallControlListener callback) {
        this.callback = callback;
    }

    /**
     * The show animation replays only when the mode actually changes.
     */
    public void setOutgoingMode(boolean outgoing) {
        if (this.outgoing != outgoing) {
            this.outgoing = outgoing;
            // Uses the current window visibility, so the entrance plays now only if the window is
            // visible.
            updateVisibility(getWindowVisibility());
        }
    }

    public interface CallControlListener {

        public void onSlideStarted();

        public void onDismissStarted();

        public void onDismissed();
    }

    final class DismissListener extends AnimatorListenerAdapter {

        private DismissListener() {
        }

        @Override
        public final void onAnimationEnd(Animator animation) {
            if (callback != null) {
                callback.onDismissed();
            }
        }
    }

    final class ResetListener extends AnimatorListenerAdapter {

        private ResetListener() {
        }

        // After sliding, hide the answer button and center the end button
        @Override
        public final void onAnimationEnd(Animator animation) {
            resetLayout();
        }
    }

}
