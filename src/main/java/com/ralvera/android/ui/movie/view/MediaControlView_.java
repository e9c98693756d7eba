/*
 * Binds the playback control views and animations for MediaControlView. During construction it
 * registers the view with its own injector and loads the five animations. When inflation finishes,
 * it inflates view_media_control once and notifies the injector, and onViewChanged binds the
 * buttons. It attaches click handlers that call the parent's rewind, replay, forward and
 * play/pause logic.
 */
package com.ralvera.android.ui.movie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.ralvera.android.R;
import com.ralvera.android.ui.util.animation.PlayPauseView;
import com.ralvera.VideoControl;
import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

public final class MediaControlView_ extends MediaControlView implements ViewFinder, InjectionTarget {

    private boolean injected = false;
    private final ViewInjector injectionHelper = new ViewInjector();

    public MediaControlView_(final Context context) {
        super(context);
        initInjection();
    }

    public MediaControlView_(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initInjection();
    }

    public MediaControlView_(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initInjection();
    }

    private void initInjection() {
        final ViewInjector previousHelper = ViewInjector.replaceNotifier(this.injectionHelper);
        ViewInjector.registerOnViewChangedListener(this);

        // Rewind and replay each load rotate_left separately, giving two Animation instances. The
        // replay animation can then carry its own end listener without affecting rewind.
        this.rewindAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_left);
        this.hideControlsAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fab_out);

        this.replayAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_left);
        this.showButtonsAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_delayed);

        this.forwardAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_right);
        ViewInjector.replaceNotifier(previousHelper);
    }

    @Override
    public final void onViewChanged(final ViewFinder finder) {
        this.nextButton = ((ImageButton)finder.findViewById(R.id.next_view));
        this.previousButton = ((ImageButton)finder.findViewById(R.id.prev_view));
        this.playPauseView = ((PlayPauseView)finder.findViewById(R.id.play_pause_view));
        this.mainControlView = finder.findViewById(R.id.main_control_view);
        this.replayButton = ((ImageButton)finder.findViewById(R.id.replay_view));
        // Each click handler is attached only if its view exists in the layout, so a layout
        // without one of the buttons still binds.
        if (this.previousButton != null) {
            this.previousButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(final View view) {
                    MediaControlView_.this.onRewindClicked();
                }

            });
        }
        if (this.replayButton != null) {
            this.replayButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(final View view) {
                    MediaControlView_.this.onReplayClicked();
                }

            });
        }
        if (this.nextButton != null) {
            this.nextButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(final View view) {
                    MediaControlView_.this.onForwardClicked();
                }

            });
        }
        if (this.playPauseView != null) {
            this.playPauseView.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(final View view) {
                    // Toggles the player directly. The icon is not changed here; it is left to
                    // updateForState when the player reports its new state.
                    MediaControlView_.this.notifyControlsVisible();
                    for (VideoControl control : MediaControlView_.this.mediaPlayer.asSet()) {
                        if (control.isPlaying()) {
                            control.pause();
                        } else {
                            control.start();
                        }
                    }
                }

            });
        }
    }

    @Override
    public final void onFinishInflate() {
        // The flag makes the layout inflate and bind only once, even if onFinishInflate runs more
        // than once.
        if (!this.injected) {
            this.injected = true;
            inflate(getContext(), R.layout.view_media_control, this);
            this.injectionHelper.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

}
