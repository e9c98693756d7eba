/*
 * Concrete player view that inflates the media controller layout, binds the view fields and button
 * listeners of ExpandedMediaPlayer, and then initializes the player state. Each constructor
 * registers the instance with its own ViewInjector. onFinishInflate inflates the layout once and
 * asks that injector to notify listeners, which leads to onViewChanged doing the binding. The
 * static build methods create an instance and call onFinishInflate themselves, so code-created
 * instances get bound too.
 */
package com.ralvera.android.app.wipermedia.playertools.applicationplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvera.android.R;

import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

public final class ExpandedMediaPlayer_
    extends ExpandedMediaPlayer
    implements ViewFinder, InjectionTarget
{

    /**
     * Guards against inflating the layout twice when onFinishInflate is reached both from build
     * and from the framework.
     */
    private boolean alreadyInflated_ = false;
    private final ViewInjector onViewChangedNotifier_ = new ViewInjector();

    public ExpandedMediaPlayer_(Context context) {
        super(context);
        init_();
    }

    public ExpandedMediaPlayer_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public ExpandedMediaPlayer_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public static ExpandedMediaPlayer build(Context context) {
        ExpandedMediaPlayer_ instance = new ExpandedMediaPlayer_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflates into this view, then the notifier dispatches to onViewChanged; the base
            // onFinishInflate runs only after the fields are bound.
            inflate(getContext(), R.layout.view_media_controller, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Installs this instance's notifier just long enough to register with it, then puts back
        // the value replaceNotifier returned.
        ViewInjector previousNotifier = ViewInjector.replaceNotifier(onViewChangedNotifier_);
        ViewInjector.registerOnViewChangedListener(this);
        ViewInjector.replaceNotifier(previousNotifier);
    }

    public static ExpandedMediaPlayer build(Context context, AttributeSet attrs) {
        ExpandedMediaPlayer_ instance = new ExpandedMediaPlayer_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static ExpandedMediaPlayer build(Context context, AttributeSet attrs, int defStyle) {
        ExpandedMediaPlayer_ instance = new ExpandedMediaPlayer_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(ViewFinder hasViews) {
        // Every field is looked up on the supplied finder; an id missing from the layout leaves
        // its field null.
        mediaPause = ((ImageButton) hasViews.findViewById(R.id.media_pause));
        mediaShuffle = ((ImageButton) hasViews.findViewById(R.id.media_shuffle));
        mediaNext = ((ImageButton) hasViews.findViewById(R.id.media_next));
        currentTrackTitle = ((TextView) hasViews.findViewById(R.id.current_track_title));
        mediaTimeCurrent = ((TextView) hasViews.findViewById(R.id.media_time_current));
        mediaRepeat = ((ImageButton) hasViews.findViewById(R.id.media_repeat));
        mediaTime = ((TextView) hasViews.findViewById(R.id.media_time));
        mediacontrollerProgress = ((ProgressBar) hasViews.findViewById(R.id.mediacontroller_progress));
        mediaPrev = ((ImageButton) hasViews.findViewById(R.id.media_prev));
        View view = hasViews.findViewById(R.id.media_next);
        // Each click listener is attached only if its view exists, and forwards to the matching
        // ExpandedMediaPlayer handler.
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ExpandedMediaPlayer_.this.nextClicked();
                }
            }
            );
        }
        view = hasViews.findViewById(R.id.media_pause);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ExpandedMediaPlayer_.this.playPauseClicked();
                }
            }
            );
        }
        view = hasViews.findViewById(R.id.media_shuffle);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ExpandedMediaPlayer_.this.shuffleClicked();
                }
            }
            );
        }
        view = hasViews.findViewById(R.id.media_repeat);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ExpandedMediaPlayer_.this.repeat();
                }
            }
            );
        }
        view = hasViews.findViewById(R.id.media_prev);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ExpandedMediaPlayer_.this.prev();
                }
            }
            );
        }
        // The same view is bound both as the ProgressBar field and cast to SeekBar here, so the
        // layout must provide a SeekBar under this id.
        SeekBar seekBarMediacontrollerProgress = ((SeekBar) hasViews.findViewById(R.id.mediacontroller_progress));
        if (seekBarMediacontrollerProgress != null) {
            // Drag events go to ExpandedMediaPlayer, which seeks on user changes and pauses its
            // refresh loop while the thumb is held.
            seekBarMediacontrollerProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    ExpandedMediaPlayer_.this.onProgressChanged(seekBar, progress, fromUser);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    ExpandedMediaPlayer_.this.onStartTrackingTouch(seekBar);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    ExpandedMediaPlayer_.this.onStopTrackingTouch(seekBar);
                }
            }
            );
        }
        // Runs last because it uses the progress bar and buttons assigned above.
        initMediaPlayerState();
    }

}
