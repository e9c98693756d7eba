/*
 * Renders a shared media attachment in a chat cell as a preview image, a title line and play and
 * expand controls, and keeps them in step with the player controller. bind stores the item, fills
 * the title and loads the thumbnail into a PlaybackIndicator, which drives the progress wheel.
 * refreshState then sets the play icon and the expand button from two things: whether this item is
 * the player's current item, and what state the player is in. While the view is attached it
 * observes the controller, and each notification runs refreshState through the main-thread
 * executor. Taps go through onPlayClicked, which pauses, resumes or starts playback for music
 * items and opens the movie screen for other items.
 */
package com.ralvera.android.ui.chat.cell;

import android.content.Context;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.ralvera.ActivityIntents;
import com.ralvera.AnalyticsEvents;
import com.ralvera.AndroidHelpers;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.Futures;
import com.ralvera.GeneralUtils;
import com.ralvera.MainThreadExecutor;
import com.ralvera.MixpanelTracker;
import com.ralvera.Movie;
import com.ralvera.utils.observers.Observer;
import com.ralvera.OptionalUtils;
import com.ralvera.PlayerTrackingController;
import com.ralvera.ProgressFuture;
import com.ralvera.ProgressImageTarget;
import com.ralvera.ViewUtils;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.images.ImageLoader;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;
import com.ralvera.android.ui.music.view.IOMode;
import com.ralvera.client.media.MediaItem;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentShareView extends LinearLayout implements Observer {
    private static final Logger logger = LoggerFactory.getLogger(AttachmentShareView.class);
    /**
     * Shared by every instance; it is read from the application singleton when the class is first
     * initialised.
     */
    private static final ImageLoader imageLoader = WiperApplication.getInstance().imageLoader;

    protected ImageView preview;

    protected ImageView playButton;

    protected TextView title;

    protected ProgressWheel progressWheel;

    protected ImageButton expandButton;

    private final PlayerTrackingController mediaPlayer;
    /**
     * Created by initIndicator once preview and progressWheel are assigned; bind and refreshState
     * both use it, so initIndicator must have run before either is called.
     */
    private PlaybackIndicator indicator;
    private MediaItem mediaItem;

    private final MixpanelTracker tracker = new MixpanelTracker();
    private final MainThreadExecutor executor = MainThreadExecutor.getInstance();
    /**
     * The same runnables are reused, so a player notification or a play tap does not allocate a
     * new task.
     */
    private final RefreshRunnable refreshTask = new RefreshRunnable();
    private final PlayRunnable playTask = new PlayRunnable();

    /**
     * Image-loading target that shows the spinner while the thumbnail loads, and also while the
     * player is preparing this view's item.
     */
    final class PlaybackIndicator extends ProgressImageTarget<ProgressWheel> {
        public PlaybackIndicator(final ImageView preview, final ProgressWheel wheel) {
            super(preview, wheel);
        }

        @Override
        public final void setProgressVisible(final boolean visible) {
            super.setProgressVisible(visible);
            // Re-evaluates after the base class updates progressVisible, so a finished image load
            // cannot hide the spinner while playback is still preparing.
            refresh();
        }

        public final void refresh() {
            final boolean preparing = isCurrentItem() && mediaPlayer.getState() == MediaPlayerState.PREPARING;
            // Example: the thumbnail has loaded, so progressVisible is false, but this item is
            // current and the player is PREPARING; visible is then true and the wheel keeps
            // spinning.
            final boolean visible = progressVisible || preparing;
            AndroidHelpers.setSpinning(targetRef.get(), visible);
        }
    };

    final class RefreshRunnable implements Runnable {
        @Override
        public final void run() {
            refreshState();
        }
    }

    final class PlayRunnable implements Runnable {
        @Override
        public final void run() {
            // Starts this single item from index 0; onPlayClicked runs it on the application
            // executor rather than on the tap's thread.
            mediaPlayer.playItems(Collections.singletonList(mediaItem), MediaItem.Source.YOUTUBE, Optional.<Integer>of(0), false, IOMode.CHAT);
        }
    }

    public AttachmentShareView(final Context context) {
        super(context);
        this.mediaPlayer = PlayerTrackingController.getInstance(context);
        MixpanelTracker.ignoreContext(context);
    }

    protected final void initIndicator() {
        this.indicator =  new PlaybackIndicator(this.preview, this.progressWheel);
    }

    public final void bind(final MediaItem mediaItem) {
        this.mediaItem = mediaItem;
        final Optional<String> title = OptionalUtils.emptyToAbsent(mediaItem.getTitle());
        final int length = mediaItem.getLength();
        // The title row stays visible when there is a non-empty title or a positive length; with
        // neither it is gone.
        ViewUtils.setVisibleOrGone(this.title, title.isPresent() || length > 0);
        // With no title the text begins with the separator, that is " • " followed by the duration
        // string.
        this.title.setText(title.or("") + " \u2022 " + mediaItem.getDurationAsString());
        // An empty thumbnail URL counts as absent, and in that case the placeholder drawable
        // itself is loaded.
        if (OptionalUtils.emptyToAbsent(mediaItem.getThumbnailURL()).isPresent()) {
            imageLoader.load(mediaItem.getThumbnailURL())
                    .tag(ImageLoader.Tag.CHAT_LIST)
                    .placeholder(R.drawable.youtube_placeholder_black)
                    .into(this.indicator);
        } else {
            imageLoader.load(R.drawable.youtube_placeholder_black)
                    .into(this.indicator);
        }
        // Applies the player state at once, so a recycled cell bound to a new item does not keep
        // the previous item's icons.
        refreshState();
    }


    @Override
    public final void handleUpdate(final Object observable) {
        // Notifications are not handled inline; refreshState changes views, so it is handed to the
        // main-thread executor instance.
        this.executor.execute(this.refreshTask);
    }

    private boolean isCurrentItem() {
        final Optional<MediaItem> currentOptional = mediaPlayer.getCurrentItem();
        // Present only when the player's current item equals this view's item; an absent current
        // item gives false.
        final Optional<MediaItem> currentMusic = OptionalUtils.filterOptional(currentOptional, Predicates.equalTo(mediaItem));
        return currentMusic.isPresent();
    }


    private void setPlayIcon(final boolean playing) {
        if (playing) {
            playButton.setImageResource(R.drawable.ic_pause_white);
        } else {
            playButton.setImageResource(R.drawable.ic_play_white);
        }
    }

    private void setPlaybackView(final boolean visible) {
        // The expand button appears only for the current item; the icon shows pause while the
        // player reports playing and play otherwise.
        ViewUtils.setVisibleOrGone(expandButton, visible);
        setPlayIcon(mediaPlayer.isPlaying());
    }

    private void refreshState() {
        indicator.refresh();

        if (isCurrentItem()) {
            // PREPARING and any other state leave the buttons as they were; the spinner for
            // PREPARING comes from indicator.refresh above.
            switch (mediaPlayer.getState()) {
                case IDLE:
                    setPlaybackView(false);
                    break;
                case PAUSED:
                    setPlaybackView(true);
                    break;
                case PLAYING:
                    setPlaybackView(true);
                    break;
            }
        } else {
            // Not playing
            ViewUtils.setVisibleOrGone(expandButton, false);
            setPlayIcon(false);
        }
    }

    protected final void onPlayClicked() {
        if (isMusic()) {
            // Taps are ignored while the player is preparing, so repeated taps do not start the
            // item again.
            if (mediaPlayer.getState() == MediaPlayerState.PREPARING) {
                return;
            }

            // refreshState shows the expand button only when this item is current and paused or
            // playing, so its visibility decides between toggling that playback and starting a new
            // one.
            if (expandButton.isShown()) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    tracker.onEvent(AnalyticsEvents.songPaused(Properties.SongPaused.FROM_CHAT));
                } else {
                    mediaPlayer.resume();
                    tracker.onEvent(AnalyticsEvents.songPlayed(Properties.SongPlayed.FROM_CHAT, mediaItem, mediaPlayer.isShuffle()));
                }
            } else {
                // A new start runs playTask on the application's executor, not on the click
                // thread.
                WiperApplication.getInstance().executor.execute(playTask);
            }
        } else {
            openMovie();
        }
    }

    final void openMovie() {
        // Only MOVIE-source items do anything here; other non-music items are ignored.
        if (mediaItem.getSource() == MediaItem.Source.MOVIE) {
            try {
                // Long.decode accepts decimal, 0x-prefixed hex and octal with a leading zero, so
                // "42" gives 42 and "0x1F" gives 31; any other text ends in the catch below.
                final Long movieId = Long.decode(mediaItem.getID());

                final ListenableFuture<Movie> movieFuture = WiperApplication.getInstance().getCurrentSession().getFacade().getMovie(movieId);
                Futures.addCallback(movieFuture, new FutureCallback<Movie>(){
                    @Override
                    public void onSuccess(final Movie result) {
                        // The context is read when the movie arrives, not when the request starts.
                        final Context context = getContext();
                        context.startActivity(ActivityIntents.movieIntent(context, result.getID(), false));
                    }

                    @Override
                    public void onFailure(final Throwable t) {
                        logger.error("failed to get movie for id {} due to {}", movieId, GeneralUtils.describeThrowable(t));
                    }
                });
            } catch (NumberFormatException e) {
                logger.error("invalid movie ID provided: {}", mediaItem.getID());
            }
        }
    }

    final boolean isMusic() {
        return MediaItem.isMusic.apply(mediaItem);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Observer registration follows window attachment, so only attached cells get updates; the
        // refresh here picks up player changes made while the view was detached.
        this.mediaPlayer.addObserver(this);
        refreshState();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Must mirror the addObserver in onAttachedToWindow, or the controller keeps notifying a
        // detached view.
        this.mediaPlayer.removeObserver(this);
        MixpanelTracker.noOp();
        super.onDetachedFromWindow();
    }
}
