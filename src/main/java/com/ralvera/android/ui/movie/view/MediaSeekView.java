/*
 * Seek bar with current and total time labels that follows an optional VideoControl, observing it
 * only while attached. The bar uses a 0–1000 scale. Progress maps to milliseconds as duration ×
 * progress / 1000, and back as 1000 × position / duration. A Handler loop, started by message 1
 * and reposting itself every 100 ms, redraws the bar and labels. The loop runs only while the view
 * is shown, play is requested and no drag is in progress. handleUpdate, visibility changes and
 * drag events start or stop it. Subclasses supply the views and call setupViews before any drag
 * reaches updateSeekPreview.
 */
package com.ralvera.android.ui.movie.view;

import com.ralvera.utils.observers.Observer;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.MoviePlayer;
import com.ralvera.VideoControl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class MediaSeekView extends LinearLayout implements Observer<VideoControl> {

    /**
     * Shared by every instance; its time zone and pattern are whatever setupViews and the latest
     * formatTime call set.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat();

    protected TextView totalTimeView;
    protected TextView currentTimeView;
    protected SeekBar seekBar;

    private Vibrator vibrator;
    private Optional<VideoControl> mediaPlayer = Optional.absent();
    /**
     * Reused by formatTime; each call overwrites its time.
     */
    private final Date date = new Date();
    Optional<MoviePlayer> playbackControls = Optional.absent();
    Handler updateHandler;
    /**
     * True from drag start until seekToProgress; updateProgress and the refresh loop do nothing
     * while it is set.
     */
    boolean userSeeking;


    {
        // Instance initializers run after the superclass constructor, so the handler exists before
        // any subclass constructor body. It binds to the constructing thread's looper.
        initHandler();
    }


    public MediaSeekView(Context context) {
        super(context);
    }


    public MediaSeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public MediaSeekView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected final void setupViews() {

        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        // UTC keeps elapsed milliseconds free of a local offset, e.g. 90000 ms formats as 01:30.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Each step is 1/1000 of the duration, matching progressToMillis and getPlaybackProgress.
        seekBar.setMax(1000);
    }

    protected final void updateSeekPreview(int progress, boolean fromUser) {
        if (fromUser) {
            currentTimeView.setText(formatTime(progressToMillis(progress)));

            // The difference is in 1/1000 steps. Within 2 steps of the real position (0.2% of
            // duration) the device vibrates for 50 ms, e.g. dragging to 500 while playback sits at
            // 499.
            int diff = Math.abs(progress - getPlaybackProgress());
            if (diff <= 2) {
                vibrator.vibrate(50);
            }
        }
    }

    protected final void seekToProgress(SeekBar seekBar) {
        for (MoviePlayer moviePlayer : playbackControls.asSet()) {
            moviePlayer.scheduleHideControls();
        }

        // Cleared before seeking, so the refresh loop restarted at the end is not blocked.
        userSeeking = false;

        for (VideoControl player : mediaPlayer.asSet()) {
            if (player.isPlayRequested()) {
                // state 5: playback has completed
                if (player.getCurrentState() == 5) {
                    player.start();
                }

                // The bar's final progress is converted to milliseconds, and handleUpdate then
                // restarts or stops the loop for the new state.
                player.seekTo(progressToMillis(seekBar.getProgress()));
                handleUpdate(player);
            }
        }

        // Restarts the refresh; the handler itself checks shown, prepared and not seeking.
        updateHandler.sendEmptyMessage(1);
    }

    private int progressToMillis(int progress) {
        // The long cast keeps the product from overflowing, e.g. 7,200,000 ms × 1000 exceeds
        // Integer.MAX_VALUE. Yields 0 with no player or no play request.
        return (mediaPlayer.isPresent() && isPlayerPrepared())
                ? (int)((long) mediaPlayer.get().getDuration() * progress / 1000L)
                : 0;
    }

    private String formatTime(int timestamp) {
        date.setTime(timestamp);
        // Hours are shown only when at least one full hour has passed, e.g. 3,725,000 ms gives
        // 1:02:05 and 125,000 ms gives 02:05.
        String pattern = TimeUnit.MILLISECONDS.toHours(timestamp) > 0
                ? "h:mm:ss"
                : "mm:ss";
        timeFormat.applyPattern(pattern);
        return timeFormat.format(date);
    }

    private void initHandler() {
        updateHandler = SeekUpdateHandler.create(this);
    }

    private boolean isPlayerPrepared() {
        // Here prepared means a player is set and play has been requested.
        return mediaPlayer.isPresent() && mediaPlayer.get().isPlayRequested();
    }

    private int getPlaybackProgress() {
        int progress = 0;
        if (mediaPlayer.isPresent() && isPlayerPrepared()) {
            VideoControl player = mediaPlayer.get();
            int duration = player.getDuration();
            // At completion the full duration is used, so the bar reads 1000.
            long current = (player.getCurrentState() == 5)
                    ? duration
                    : player.getCurrentPosition();

            // Guards against division by zero, e.g. position 30,000 of 120,000 ms gives 250.
            if (duration > 0) {
                progress = (int) (1000L * current / duration);
            } else {
                progress = 0;
            }
        }
        return progress;
    }

    @Override
    public final void handleUpdate(VideoControl mediaPlayer) {
        // Checks this view's own player field; the argument only supplies the state.
        boolean hide = !this.mediaPlayer.isPresent();

        int state = mediaPlayer.getCurrentState();
        if (hide) {
            updateHandler.removeMessages(1);
        } else {
            // On completion the bar is drawn once more and the loop stops; any other state kicks
            // the loop.
            if (5 == state) {
                updateProgress();
                updateHandler.removeMessages(1);
            } else {
                updateHandler.sendEmptyMessage(1);
            }
        }
    }

    protected void updateProgress() {
        if (userSeeking) {
            return;
        }

        for (VideoControl player : mediaPlayer.asSet()) {
            // Without a play request the duration is 0, so the total label shows 00:00.
            int duration = isPlayerPrepared() ? player.getDuration() : 0;
            int position = (player.getCurrentState() == 5)
                    ? duration
                    : player.getCurrentPosition();
            int percent = player.getBufferPercentage();

            // Buffer percentage 0–100 is scaled to the 0–1000 bar, e.g. 45 becomes 450.
            seekBar.setSecondaryProgress(percent * 1000 / 100);

            seekBar.setProgress(getPlaybackProgress());

            totalTimeView.setText(formatTime(duration));
            currentTimeView.setText(formatTime(position));
            seekBar.setEnabled(true);
        }
    }

    static final class SeekUpdateHandler extends Handler {
        private final MediaSeekView view;

        private SeekUpdateHandler(MediaSeekView view) {
            super();
            // The no-argument Handler constructor uses the current thread's looper.
            this.view = view;
        }

        public static SeekUpdateHandler create(MediaSeekView view) {
            return new SeekUpdateHandler(view);
        }

        @Override
        public final void handleMessage(Message msg) {
            // refreshes every 100 ms while shown, prepared and not being dragged
            if (msg.what == 1 && !view.userSeeking && view.isShown() && view.isPlayerPrepared()) {
                view.updateProgress();

                // Reposts itself, so the loop ends as soon as any condition fails or message 1 is
                // removed.
                sendMessageDelayed(obtainMessage(1), 100);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Observation follows attachment; a player set after attach is not observed until the next
        // attach.
        for (VideoControl player : mediaPlayer.asSet()) {
            player.addObserver(this);
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        for (VideoControl player : mediaPlayer.asSet()) {
            player.removeObserver(this);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(@Nonnull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Becoming visible resumes refresh through handleUpdate; any other visibility drops the
        // pending refresh.
        if (visibility == VISIBLE) {
            for (VideoControl player : mediaPlayer.asSet()) {
                handleUpdate(player);
            }
        } else {
            // updateHandler is assigned by the instance initializer, which runs only after the
            // superclass constructor returns, so a callback during that constructor sees null.
            if (updateHandler != null) {
                updateHandler.removeMessages(1);
            }
        }
    }

    public void setMediaPlayer(VideoControl mediaPlayer) {
        // Null becomes absent, which stops handleUpdate from refreshing.
        this.mediaPlayer = Optional.fromNullable(mediaPlayer);
    }

    public void setPlaybackControls(Optional<MoviePlayer> playbackControls) {
        this.playbackControls = playbackControls;
    }
}
