/*
 * Compact player bar built on the base GUI player that adds a loading spinner, a play/pause icon,
 * control enabling and analytics. Both refresh and updateUi first let the base class update and
 * then apply the same two rules. The spinner replaces the pause button while the player is
 * preparing, and every control is disabled while the player is idle. Overrides for play/pause,
 * shuffle and skip call the base action first and then record an analytics event tagged as coming
 * from the persistent player.
 */
package com.ralvera.android.ui.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.app.wipermedia.playertools.applicationplayer.BaseGuiPlayer;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;
import com.ralvera.AnalyticsEvents;
import com.ralvera.ViewUtils;
import com.ralvera.client.media.MediaItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistentMediaPlayer extends BaseGuiPlayer {
    
    private static final Logger logger = LoggerFactory.getLogger(PersistentMediaPlayer.class);

    /**
     * Assigned from the inflated layout by the injecting subclass; it stays null on an instance of
     * this class alone.
     */
    protected ProgressBar spinner;

    protected ImageButton closeButton;

    public PersistentMediaPlayer(Context context) {
        this(context, null);
    }
    
    public PersistentMediaPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public PersistentMediaPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The spinner and the pause button take turns: exactly one of them is visible, and the other
     * is set to gone.
     */
    private void setLoading(boolean isLoading) {
        ViewUtils.setVisibleOrGone(spinner, isLoading);
        ViewUtils.setVisibleOrGone(pauseButton, !isLoading);
    }

    @Override
    protected final void refresh() {
        super.refresh();
        // Loading is shown only in PREPARING, and controls are disabled only in IDLE, so every
        // other state leaves them enabled with the pause button visible.
        setLoading(MediaPlayerState.PREPARING.equals(playerController.getPlayerState()));
        setEnabledAll(! MediaPlayerState.IDLE.equals(playerController.getPlayerState()));
    }

    @Override
    protected final void updatePlayPauseIcon(boolean isPlaying) {
        // The icon shows the action the button will take next: a pause glyph while playing and a
        // play glyph otherwise.
        pauseButton.setImageResource(isPlaying ? R.drawable.ic_pause_white : R.drawable.ic_play_white);
    }

    @Override
    protected final void togglePlayback() {
        super.togglePlayback();
        // This runs after the base toggle, so isPlaying reports the new state: a start records
        // songPlayed and a stop records songPaused.
        if (isPlaying()) {
            Optional<MediaItem> item = playerController.getCurrentItem();
            // If playback started with no current item, no event is sent.
            if (item.isPresent()) {
                trackEvent( AnalyticsEvents.songPlayed(
                                            Properties.SongPlayed.FROM_PERSISTENT, 
                                            item.get(), 
                                            playerController.isRepeating() ) );
            }
           
        } else {
            trackEvent( AnalyticsEvents.songPaused(Properties.SongPaused.FROM_PERSISTENT));
        }
    }

    @Override
    protected final void toggleShuffle() {
        super.toggleShuffle();
        // The shuffle event is sent after the base toggle and carries no shuffle state.
        trackEvent(AnalyticsEvents.shuffleUsed(Properties.SongShuffle.FROM_PERSISTENT));
    }

    @Override
    protected final void skipNext() {
        super.skipNext();
        trackEvent(AnalyticsEvents.songSkippedForward(Properties.SongSkipped.FROM_PERSISTENT));
    }

    @Override
    public final void updateUi() {
        super.updateUi();
        setLoading(MediaPlayerState.PREPARING.equals(playerController.getPlayerState()));
        setEnabledAll(! MediaPlayerState.IDLE.equals(playerController.getPlayerState()));
    }

}
