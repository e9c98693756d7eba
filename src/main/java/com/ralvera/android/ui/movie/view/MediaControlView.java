/*
 * Drives on-screen playback controls for a VideoControl player. The view switches between the main
 * control group and a replay button, and keeps the play/pause icon in step with the player. While
 * attached to a window, it observes the player through a weakly held observer. Each update passes
 * through updateForState, which animates the switch if the view is shown and otherwise sets
 * visibility directly. Button handlers seek the player or replay from the start. Each handler also
 * asks the optional MoviePlayer to schedule hiding the controls.
 */
package com.ralvera.android.ui.movie.view;

import com.ralvera.utils.observers.Observer;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.common.base.Optional;
import com.ralvera.android.ui.util.animation.PlayPauseView;
import com.ralvera.VideoControl;
import com.ralvera.MoviePlayer;
import com.ralvera.ViewUtils;
import com.ralvera.OptionalUtils;

import java.lang.ref.WeakReference;

public class MediaControlView extends LinearLayout {

    /**
     * The subclass binds these views and loads these animations before any state update or click
     * can use them.
     */
    protected View mainControlView;
    protected ImageButton replayButton;
    protected ImageButton nextButton;
    protected ImageButton previousButton;
    protected PlayPauseView playPauseView;

    protected Animation replayAnimation;
    protected Animation rewindAnimation;
    protected Animation forwardAnimation;
    protected Animation hideControlsAnimation;
    protected Animation showButtonsAnimation;

    /**
     * Package-visible so the subclass's play/pause handler can reach the player; absent until
     * setMediaPlayer receives a non-null value.
     */
    Optional<VideoControl> mediaPlayer = Optional.absent();

    /**
     * Tracks which layout is currently showing, so a transition runs only when the reset state
     * actually changes.
     */
    private boolean controlsHidden;

    private Observer<VideoControl> playerObserver;
    /**
     * A single listener instance, reused for every replay animation.
     */
    private final PlaybackEndListener playbackListener = new PlaybackEndListener();

    private Optional<MoviePlayer> playbackControls = Optional.absent();

    public MediaControlView(Context context) {
        super(context);
        initObserver();
    }

    public MediaControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initObserver();
    }

    public MediaControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initObserver();
    }

    private void updateForState(final VideoControl player) {
        final int currentState = player.getCurrentState();
        final int targetState = player.getTargetState();
        // 3: playing, 5: playback completed
        final boolean playing = player.isPlaying() || (currentState == 3) || (targetState == 3);
        final boolean reset = (currentState == 5);

        // Switching from one layout of controls to the other
        if (controlsHidden != reset) {
            controlsHidden = reset;
            if (isShown()) {
                // View visible, start animation
                if (reset) { // Switch main controls to replay
                    // The two shared animations are used in both directions, so their listeners
                    // are replaced before each start. This makes each one show or hide the right
                    // view: the view being shown appears when its animation starts, and the one
                    // being hidden goes away when its animation ends.
                    hideControlsAnimation.setAnimationListener(new HideOnEndListener(mainControlView));
                    showButtonsAnimation.setAnimationListener(new ShowOnStartListener(replayButton));

                    mainControlView.startAnimation(hideControlsAnimation);
                    replayButton.startAnimation(showButtonsAnimation);
                } else { // Switch replay back to main controls
                    hideControlsAnimation.setAnimationListener(new HideOnEndListener(replayButton));
                    showButtonsAnimation.setAnimationListener(new ShowOnStartListener(mainControlView));

                    replayButton.startAnimation(hideControlsAnimation);
                    mainControlView.startAnimation(showButtonsAnimation);
                }
            } else {
                // When not shown, nothing would display an animation, so visibility is set at
                // once.
                ViewUtils.setVisibleOrGone(replayButton, reset);
                ViewUtils.setVisibleOrGone(mainControlView, !reset);
            }
        }

        // Switch play <-> pause button
        if (!reset && (playing != playPauseView.paused)) {
            playPauseView.toggle();
        }

    }

    private void initObserver() {
        // Observes through a weak reference so the player's observer list does not keep this view
        // alive.
        playerObserver = new WeakPlayerObserver(this);
    }

    protected final void onReplayClicked() {
        notifyControlsVisible();

        // Playback restarts only when the replay animation ends, through PlaybackEndListener, and
        // not immediately on the click.
        replayAnimation.setAnimationListener(playbackListener);
        replayButton.startAnimation(replayAnimation);
    }

    protected final void onRewindClicked() {
        notifyControlsVisible();

        previousButton.startAnimation(rewindAnimation);

        for (final VideoControl controls : mediaPlayer.asSet()) {
            // Moves 10000 back from the current position as reported by getCurrentPosition; with
            // no player set, only the animation runs.
            controls.seekTo(controls.getCurrentPosition() - 10000);
        }
    }

    protected final void onForwardClicked() {
        notifyControlsVisible();

        nextButton.startAnimation(forwardAnimation);

        for (final VideoControl controls : mediaPlayer.asSet()) {
            // Moves 10000 forward from the current position; with no player set, only the
            // animation runs.
            controls.seekTo(controls.getCurrentPosition() + 10000);
        }
    }

    /**
     * Calls scheduleHideControls() on the movie player whenever a control is pressed; does
     * nothing when none is set.
     */
    final void notifyControlsVisible() {
        for (final MoviePlayer moviePlayer : playbackControls.asSet()) {
            moviePlayer.scheduleHideControls();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Subscribes on attach and syncs once right away, so the controls match the player's state
        // before any update arrives.
        for (VideoControl control : mediaPlayer.asSet()) {
            control.addObserver(playerObserver);
            updateForState(control);
        }

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unsubscribing on detach pairs with the attach above, so a detached view gets no updates.
        for (VideoControl control : mediaPlayer.asSet()) {
            control.removeObserver(playerObserver);
        }

        super.onDetachedFromWindow();
    }

    /**
     * Only stores the player. Observation starts in onAttachedToWindow, so a player set after the
     * view is attached is not observed until the next attach. A null argument leaves the player
     * absent.
     */
    public void setMediaPlayer(final VideoControl mediaPlayer) {
        this.mediaPlayer = Optional.fromNullable(mediaPlayer);
    }

    public void setPlaybackControls(final Optional<MoviePlayer> playbackControls) {
        this.playbackControls = playbackControls;
    }

    /**
     * Starts the player when the replay animation finishes, if one is set.
     */
    final class PlaybackEndListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            // Restart playback once the replay animation has finished
            for (VideoControl player : mediaPlayer.asSet()) {
                player.start();
            }
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Makes the target view visible when the animation starts, so the fade-in is seen.
     */
    final class ShowOnStartListener implements Animation.AnimationListener {

        private final View view;

        public ShowOnStartListener(final View view) {
            this.view = view;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            ViewUtils.setVisibleOrGone(view, true);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Hides the target view only after the animation ends, so the fade-out plays in full.
     */
    final class HideOnEndListener implements Animation.AnimationListener {

        private final View view;

        public HideOnEndListener(final View view) {
            this.view = view;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            ViewUtils.setVisibleOrGone(view, false);
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Static so it holds no strong reference to the outer view; the weak reference is its only
     * link to it.
     */
    final static class WeakPlayerObserver implements Observer<VideoControl> {

        private final WeakReference<MediaControlView> controlView;

        public WeakPlayerObserver(final MediaControlView view) {
            controlView = new WeakReference<>(view);
        }

        @Override
        public void handleUpdate(final VideoControl value) {
            // An update is forwarded only while the view can still be obtained from the weak
            // reference; after that it is dropped.
            for (final MediaControlView controlView : OptionalUtils.fromReference(controlView).asSet()) {
                controlView.updateForState(value);
            }
        }
    }
}
