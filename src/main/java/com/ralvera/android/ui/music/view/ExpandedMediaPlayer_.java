/*
 * Concrete ExpandedMediaPlayer that inflates view_media_controller, binds the inherited control
 * and label fields, and routes each button and the seek bar to the player's methods. The three
 * constructors register the view with its own ViewInjector; onFinishInflate inflates once and
 * notifies that injector, which calls onViewChanged. onViewChanged ends with refresh, so the
 * progress bar gets its 1000-step scale and the UI its first update only after every view is
 * bound.
 */
package com.ralvera.android.ui.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvera.AnalyticsEvents;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewFinder;
import com.ralvera.ViewInjector;
import com.ralvera.android.R;
import com.ralvera.android.app.tracking.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExpandedMediaPlayer_ extends ExpandedMediaPlayer implements ViewFinder, InjectionTarget {

    private final ViewInjector viewStateHolder = new ViewInjector();
    private boolean inflated = false;

    private static final Logger logger5 = LoggerFactory.getLogger(ExpandedMediaPlayer_.class);

    public ExpandedMediaPlayer_(Context context) {
        super(context);
        registerViewListener();
    }

    public ExpandedMediaPlayer_(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        registerViewListener();
    }

    public ExpandedMediaPlayer_(Context context, AttributeSet attrSet, int defStyle) {
        super(context, attrSet, defStyle);
        registerViewListener();
    }

    /**
     * Registration is made while viewStateHolder is the current notifier; the notifier returned by
     * replaceNotifier is restored afterwards so other views keep it.
     */
    private void registerViewListener() {
        ViewInjector viewInjector = ViewInjector.replaceNotifier(this.viewStateHolder);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(viewInjector);
    }

    @Override
    public final void onViewChanged(ViewFinder finder) {
        // nextButton, pauseButton, shuffleButton, titleView and playerController are declared in a
        // superclass of ExpandedMediaPlayer; the rest are declared in ExpandedMediaPlayer.
        nextButton = (ImageButton) finder.findViewById(R.id.media_next);
        pauseButton = (ImageButton) finder.findViewById(R.id.media_pause);
        shuffleButton = (ImageButton) finder.findViewById(R.id.media_shuffle);
        titleView = (TextView) finder.findViewById(R.id.current_track_title);
        repeatButton = (ImageButton) finder.findViewById(R.id.media_repeat);
        progressBar = (ProgressBar) finder.findViewById(R.id.mediacontroller_progress);
        prevButton = (ImageButton) finder.findViewById(R.id.media_prev);
        totalTimeView = (TextView) finder.findViewById(R.id.media_time);
        currentTimeView = (TextView) finder.findViewById(R.id.media_time_current);

        // Each listener is attached only when its view exists in the layout, so a layout lacking a
        // button skips it without failing.
        if (pauseButton != null) {
            pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    ExpandedMediaPlayer_.this.togglePlayback();
                }
            });
        }

        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    ExpandedMediaPlayer_.this.skipNext();
                }
            });
        }

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    ExpandedMediaPlayer_.this.toggleShuffle();
                }
            });
        }

        if (prevButton != null) {
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Unlike next, previous goes straight to the controller and logs the backward
                    // skip here rather than through an overridable method.
                    ExpandedMediaPlayer_.this.playerController.prev();
                    ExpandedMediaPlayer_.this.logEvent(AnalyticsEvents.songSkippedBackward(Properties.SongSkipped.FROM_FULL_SCREEN_PLAYER));
                }
            });
        }

        if (repeatButton != null) {
            repeatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    ExpandedMediaPlayer_.this.toggleRepeat();
                }
            });
        }

        // Same id as progressBar, looked up again as a SeekBar so touch callbacks can be attached;
        // the layout view must be a SeekBar for this cast to succeed.
        SeekBar progressView = (SeekBar) finder.findViewById(R.id.mediacontroller_progress);
        if (progressView != null) {
            progressView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    ExpandedMediaPlayer_.this.onSeekProgress(progress, fromUser);
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                    // Stops automatic updates and drops any pending tick so the loop does not move
                    // the thumb under the user's finger.
                    ExpandedMediaPlayer_ selfRef = ExpandedMediaPlayer_.this;
                    selfRef.autoUpdate = false;
                    selfRef.updateHandler.removeMessages(1);
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                    // Restores automatic updating and restarts the loop.
                    ExpandedMediaPlayer_.this.onSeekStopped();
                }});
        }

        // Must run last: refresh calls progressBar.setMax and updateUi, which use the fields bound
        // above.
        refresh();
    }

    @Override
    public final void onFinishInflate() {
        // Only the first call inflates and binds; later calls go straight to the superclass.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_media_controller, this);
            viewStateHolder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
