/*
 * Subclass of MediaSeekView that inflates view_media_seek into itself and looks up the time labels
 * and seek bar. It wires the bar's drag events to the parent's preview, pause and seek logic. It
 * also overrides updateProgress so each redraw is posted to the main looper and runs on the main
 * thread whatever thread asks for it. Registration and the one-time inflation use the same
 * notifier swap and guard as the other views here.
 */
package com.ralvera.android.ui.movie.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.MoviePlayer;
import com.ralvera.ViewFinder;
import com.ralvera.InjectionTarget;
import com.ralvera.ViewInjector;

public final class MediaSeekView_ extends MediaSeekView
        implements ViewFinder, InjectionTarget {

    private boolean viewsInjected = false;

    private final ViewInjector injector = new ViewInjector();
    private Handler mainHandler;


    {
        // Bound to the main looper rather than the constructing thread, so posted redraws always
        // touch views on the main thread.
        mainHandler = new Handler(Looper.getMainLooper());
    }


    @SuppressWarnings("UnusedDeclaration")
    public MediaSeekView_(Context context) {
        super(context);
        initInjection();
    }

    @SuppressWarnings("UnusedDeclaration")
    public MediaSeekView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        initInjection();
    }

    @SuppressWarnings("UnusedDeclaration")
    public MediaSeekView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initInjection();
    }

    /**
     * Swaps this view's injector in as the static notifier only for registration, then restores
     * the previous one.
     */
    private void initInjection() {
        ViewInjector binder = ViewInjector.replaceNotifier(injector);
        ViewInjector.registerOnViewChangedListener((InjectionTarget) this);
        ViewInjector.replaceNotifier(binder);
    }

    @Override
    public final void onViewChanged(ViewFinder holder) {

        totalTimeView = (TextView) (holder.findViewById(R.id.total_view));
        seekBar = (SeekBar) (holder.findViewById(R.id.seek_bar_view));
        currentTimeView = (TextView) (holder.findViewById(R.id.current_view));

        SeekBar view = (SeekBar) holder.findViewById(R.id.seek_bar_view);
        // The listener is attached only when the bar exists in the inflated tree.
        if (view != null) {
            view.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Called for every progress change; the parent only updates the label and
                    // vibrates when the change came from the user.
                    updateSeekPreview(progress, fromUser);
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                    // Starting a drag cancels hiding the controls and pauses the periodic refresh,
                    // so the thumb is not pulled back while the user drags.
                    MediaSeekView seekView = MediaSeekView_.this;
                    for (MoviePlayer moviePlayer : seekView.playbackControls.asSet()) {
                        moviePlayer.cancelHideControls();
                    }
                    seekView.userSeeking = true;
                    seekView.updateHandler.removeMessages(1);
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                    // On release, the parent seeks, clears userSeeking and restarts the refresh.
                    seekToProgress(seekBar);
                }
            });
        }

        // Must follow the lookups, because setupViews sets the maximum on seekBar.
        setupViews();
    }

    @Override
    public final void updateProgress() {
        // The post defers the redraw; the userSeeking check in the parent happens when the
        // Runnable runs, not when it is posted.
        mainHandler.post(new Runnable() {

            @Override
            public final void run() {
                // Qualified super calls the parent implementation directly, avoiding a loop back
                // into this override.
                MediaSeekView_.super.updateProgress();
            }
        });
    }

    @Override
    public final void onFinishInflate() {
        // Ensures the layout is inflated and injected once, even if onFinishInflate is called
        // again.
        if (!viewsInjected) {
            viewsInjected = true;
            inflate(getContext(), R.layout.view_media_seek, this);
            injector.notifyViewChanged((ViewFinder) this);
        }
        super.onFinishInflate();
    }
}
