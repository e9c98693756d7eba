/*
 * Overlay that fades itself in or out with an alpha animation and, when appearing, pops its
 * control view through a 0.6 → 1.2 → 1.0 scale. One shared listener carries the target state: it
 * makes the view visible when a show animation starts and gone when a hide animation ends, so the
 * fade can be seen both ways. Hiding the overlay also asks the optional movie player to show its
 * own controls and schedule their hiding. This happens on a direct call and on a switch to
 * portrait while shown. Subclasses fill in the control view and button fields.
 */
package com.ralvera.android.ui.movie.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.common.base.Optional;
import com.ralvera.MoviePlayer;
import com.ralvera.android.R;
import com.ralvera.ViewUtils;

public class MediaNavigationView extends FrameLayout {

    /**
     * Target of the scale animation when the overlay appears; assigned by a subclass after its
     * layout is inflated.
     */
    protected View controlView;
    protected Button addToWatchListButton;
    protected Button downloadButton;
    protected Button reportButton;
    protected Button likeButton;
    protected Button dislikeButton;
    /**
     * Shared by every animation this view starts; its flag is overwritten on each call, so the
     * most recent call decides what start and end do.
     */
    private final NavigationVisibilityListener visibilityListener = new NavigationVisibilityListener();
    /**
     * Absent until setPlaybackControls is called; while absent, hideControls only fades the
     * overlay.
     */
    private Optional<MoviePlayer> playbackControls = Optional.absent();


    public MediaNavigationView(Context context) {
        super(context);
    }


    public MediaNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public MediaNavigationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Fades the overlay out and shows the player controls, if a movie player is set.
     */
    final void hideControls() {
        setVisibilityAnimated(false);
        // asSet holds zero or one element, so the player is told only when one is present.
        for (MoviePlayer player : playbackControls.asSet()) {
            player.showControlsAndScheduleHide();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only reacts while the overlay is on screen; a rotation to landscape leaves it as it is.
        if (isShown() && newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            hideControls();
        }
    }

    public void setPlaybackControls(Optional<MoviePlayer> playbackControls) {
        this.playbackControls = playbackControls;
    }


    public void setVisibilityAnimated(boolean visible) {

        // No animation when the shown state already matches the request, e.g. hiding an overlay
        // that isShown reports as hidden does nothing. isShown is also false when an ancestor is
        // hidden.
        if (isShown() == visible) {
            return;
        }
        int animationTime = getResources().getInteger(R.integer.movie_navigation_animation_time);

        float startAlpha = visible ? 0.0f : 1.0f;
        float endAlpha = visible ? 1.0f : 0.0f;

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(visibilityListener);
        animatorSet.setDuration(animationTime);

        // Set before start, so onAnimationStart, which fires from start, already reads the new
        // target.
        visibilityListener.visible = visible;

        if (visible) {
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(this, View.ALPHA, startAlpha, endAlpha),
                    ObjectAnimator.ofFloat(controlView, View.SCALE_X, 0.6f, 1.2f, 1.0f),
                    ObjectAnimator.ofFloat(controlView, View.SCALE_Y, 0.6f, 1.2f, 1.0f)
            );
        } else {
            animatorSet.play(ObjectAnimator.ofFloat(this, View.ALPHA, startAlpha, endAlpha));
        }

        animatorSet.start();
    }

    final class NavigationVisibilityListener extends AnimatorListenerAdapter {
        boolean visible;

        @Override
        public final void onAnimationStart(Animator animation) {
            if (visible) {
                // Made visible at the start so the fade-in from alpha 0 is drawn.
                ViewUtils.setVisibleOrGone(MediaNavigationView.this, true);
            }
        }

        @Override
        public final void onAnimationEnd(Animator animation) {
            if (!visible) {
                // Made gone only at the end, so the fade-out stays visible while it runs.
                ViewUtils.setVisibleOrGone(MediaNavigationView.this, false);
            }
        }
    }
}
