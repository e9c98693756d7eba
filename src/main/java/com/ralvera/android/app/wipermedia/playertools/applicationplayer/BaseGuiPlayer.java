package com.ralvera.android.app.wipermedia.playertools.applicationplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.AnalyticsEvent;
import com.ralvera.MixpanelTracker;
import com.ralvera.PlayerState;
import com.ralvera.PlayerTrackingController;
import com.ralvera.client.media.MediaItem;
import com.ralvera.utils.observers.Observer;

/**
 * Player controls on a screen (play/pause, shuffle, next and the title), kept in step with the
 * app's music player while the view is attached.
 */
public abstract class BaseGuiPlayer extends RelativeLayout implements Observer<PlayerState> {
    protected final PlayerTrackingController playerController;
    protected ImageButton pauseButton;
    protected ImageButton shuffleButton;
    protected ImageButton nextButton;
    protected TextView titleView;
    public View headerView;
    private final MixpanelTracker tracker = new MixpanelTracker();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    public BaseGuiPlayer(Context context) {
        this(context, null);
    }

    public BaseGuiPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseGuiPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        playerController = PlayerTrackingController.getInstance(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        headerView = titleView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        playerController.addObserver(this);
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        playerController.removeObserver(this);
        handler.removeCallbacks(refreshTask);
        super.onDetachedFromWindow();
    }

    @Override
    public void handleUpdate(PlayerState player) {
        handler.post(refreshTask);
    }

    protected void refresh() {
        updateUi();
    }

    protected void updateUi() {
        final Optional<MediaItem> item = playerController.getCurrentItem();
        if (titleView != null) {
            titleView.setText(item.isPresent() ? item.get().getTitle() : "");
        }
        updatePlayPauseIcon(isPlaying());
    }

    protected void updatePlayPauseIcon(boolean isPlaying) {
    }

    protected final boolean isPlaying() {
        return playerController.isPlaying();
    }

    protected void togglePlayback() {
        if (playerController.isPlaying()) {
            playerController.pause();
        } else {
            playerController.resume();
        }
        updatePlayPauseIcon(isPlaying());
    }

    protected void toggleShuffle() {
        playerController.setShuffle(!playerController.isShuffle());
    }

    protected void skipNext() {
        playerController.next();
    }

    public void setEnabledAll(boolean enabled) {
        for (View control : new View[] { pauseButton, shuffleButton, nextButton }) {
            if (control != null) {
                control.setEnabled(enabled);
            }
        }
    }

    protected final void trackEvent(AnalyticsEvent event) {
        tracker.onEvent(event);
    }

    protected final void logEvent(AnalyticsEvent event) {
        tracker.onEvent(event);
    }
}
