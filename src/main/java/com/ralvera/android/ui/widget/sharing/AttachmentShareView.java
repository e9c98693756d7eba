/*
 * Shows one shared media item as a row with a title, a duration, a thumbnail and a play control,
 * and keeps that row in step with the shared player. While the view is attached it observes the
 * player. Each notification is posted to the main-thread executor, which runs handlePlayerUpdate
 * to switch between the spinner, the play or pause icon and the expand button. A click either
 * hands the item to the legacy loader or toggles playback once the item is the current track. Play
 * and pause actions go to the tracking support, which is flushed on detach.
 */
package com.ralvera.android.ui.widget.sharing;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.images.ImageLoader;
import com.ralvera.android.app.wipermedia.playertools.applicationplayer.TrackableMediaPlayer;
import com.ralvera.android.app.wipermedia.playertools.applicationplayer.interfaces.ControllableMediaPlayer;
import com.ralvera.android.app.wipermedia.playertools.applicationplayer.interfaces.ObservableMediaPlayer;
import com.ralvera.android.app.wipermedia.playertools.legacy.WiperMediaPlayerLoader;
import com.ralvera.android.ui.music.ExpandedPlayerActivity_;
import com.ralvera.android.utils.Android;
import com.ralvera.MainThreadExecutor;
import com.ralvera.client.media.MediaItem;
import com.ralvera.utils.observers.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentShareView extends LinearLayout implements Observer<ObservableMediaPlayer> {

    private static final Logger log = LoggerFactory.getLogger(AttachmentShareView.class);
    private static final ImageLoader IMAGE_LOADER = WiperApplication.getInstance().imageLoader;
    private final MixPanel.TrackingSupport trackingSupport = new MixPanel.TrackingSupport();

    private final ControllableMediaPlayer mediaPlayer;
    private final MainThreadExecutor guiThreadExecutor = WiperApplication.getInstance().getExecutor();
    /**
     * One reusable Runnable is posted for every player notification, so that view changes run on
     * the main thread rather than on the thread that notified.
     */
    private final PlayerUpdatesProvider playerUpdatesProvider = new PlayerUpdatesProvider();

    private MediaItem mediaItem;

    /**
     * The child view fields are not assigned in this class. They must be set before bind, clicks
     * or player updates use them.
     */
    protected TextView title;

    protected TextView length;

    protected ImageView play;

    protected ImageView attachmentPreview;

    protected ImageButton expand;

    protected ProgressBar progress;

    private class PlayerUpdatesProvider implements Runnable {
        @Override
        public void run() {
            handlePlayerUpdate();
        }

    }

    public AttachmentShareView(Context context) {
        super(context);

        mediaPlayer = TrackableMediaPlayer.getInstance(context);

        trackingSupport.onCreated(context);
    }

    public static AttachmentShareView create(Context context) {
        return AttachmentShareView_.build(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The view registers before the immediate refresh, so no state change between the two
        // steps is missed. The refresh matches the row to the player's state at attach time.
        mediaPlayer.addObserver(this);
        handlePlayerUpdate();
    }

    @Override
    protected void onDetachedFromWindow() {
        mediaPlayer.removeObserver(this);
        trackingSupport.flushEvents();

        super.onDetachedFromWindow();
    }

    /**
     * The choice rests on the visible state. While the spinner shows, clicks are ignored. A
     * visible expand button means this item was last seen as current and PLAYING or PAUSED, so the
     * click toggles playback. Otherwise the item is passed to the loader.
     */
    protected void onAttachmentClicked() {
        if (!progress.isShown()) {
            if (expand.isShown()) {
                togglePlayback();
            } else {
                loadTrack();
            }
        }
    }

    protected void expandClicked() {
        Context context = getContext();
        Intent intent = new Intent(context, ExpandedPlayerActivity_.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Pause or resume is chosen from the player's live state, not from the icon. Each action
     * records a chat-origin tracking event, and the play event also carries the item and the
     * shuffle flag.
     */
    private void togglePlayback() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            trackingSupport.track(MixPanel.Event.SONG_PAUSED(MixPanel.Event.SongPaused.FROM_CHAT));
        } else {
            mediaPlayer.resume();
            trackingSupport.track(MixPanel.Event.SONG_PLAYED(MixPanel.Event.SongPlayed.FROM_CHAT, mediaItem, mediaPlayer.isShuffle()));
        }
    }

    private void showLoading(boolean show) {
        Android.setViewVisible(play, !show);
        Android.setViewVisible(progress, show);
    }

    private void updatePlayButton(boolean isPlaying) {
        if (isPlaying) {
            play.setImageResource(R.drawable.ic_chats_pause);
        } else {
            play.setImageResource(R.drawable.ic_chats_play);
        }
    }

    /**
     * The loader is a shared instance, so its player and placeholder are set again on every call
     * before load.
     */
    private void loadTrack() {
        WiperMediaPlayerLoader mediaLoader = WiperMediaPlayerLoader.getInstance();

        mediaLoader.setPlayer(mediaPlayer);
        mediaLoader.setPlaceHolder(attachmentPreview);
        mediaLoader.load(mediaItem);
    }

    private boolean isCurrentTrack() {
        MediaItem currentTrack = mediaPlayer.getCurrentTrack();

        return ((currentTrack != null) && currentTrack.equals(mediaItem));
    }

    /**
     * The item is kept for later click and update handling. bind does not refresh the playback
     * controls; they change on attach or on the next player notification.
     */
    public void bind(MediaItem mediaItem) {
        this.mediaItem = mediaItem;

        title.setText(mediaItem.getTitle());
        length.setText(mediaItem.getDurationAsString());

        IMAGE_LOADER
            .load(mediaItem.getThumbnailURL())
            .placeholder(R.drawable.youtube_placeholder_black)
            .into(attachmentPreview);
    }

    /**
     * isActive only drives the expand button. The spinner is always hidden, and the icon follows
     * the player's playing flag.
     */
    private void setPlaybackView(boolean isActive) {
        Android.setViewVisible(expand, isActive);
        showLoading(false);
        updatePlayButton(mediaPlayer.isPlaying());
    }

    /**
     * Example: if this item is current and the player is PREPARING, only the spinner appears and
     * the expand button keeps its previous visibility. States not listed leave the row unchanged.
     * For any other item the row is reset to no expand button, no spinner and the play icon.
     */
    private void handlePlayerUpdate() {
        if (isCurrentTrack()) {
            switch (mediaPlayer.getState()) {
            case PREPARING:
                showLoading(true);
                break;

            case PLAYING:
                setPlaybackView(true);
                break;

            case PAUSED:
                setPlaybackView(true);
                break;

            case IDLE:
                setPlaybackView(false);
                break;

            default:
                break;
            }
        } else {
            Android.setViewVisible(expand, false);
            showLoading(false);
            updatePlayButton(false);
        }
    }

    @Override
    public void handleUpdate(ObservableMediaPlayer updatedObject) {
        guiThreadExecutor.execute(playerUpdatesProvider);
    }
}
