/*
 * Full-screen player controls that keep a seek bar, time labels and button images in step with the
 * shared media player, and record analytics events for user actions. The seek bar runs on a fixed
 * scale of 1000 steps. A Handler loop repeatedly posts SHOW_PROGRESS to refresh it while the view
 * is shown, the player is not idle and the user is not dragging. handlePlayerUpdate is the central
 * refresh: it starts or stops that loop and enables or greys out the controls depending on the
 * player state. The view fields are filled by the subclass's view binding before
 * initMediaPlayerState runs.
 */
package com.ralvera.android.app.wipermedia.playertools.applicationplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;
import com.ralvera.android.utils.Android;
import com.ralvera.client.media.MediaItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpandedMediaPlayer extends BaseGuiPlayer
{
    private static final Logger log = LoggerFactory.getLogger(ExpandedMediaPlayer.class);

    /**
     * Seek bar scale: playback positions and the buffer percentage are both mapped onto 0..1000.
     */
    private static final int PROGRESS_STEPS = 1000;
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;

    private static final String HOURS_PATTERN="h:mm:ss";
    private static final String MINUTES_PATTERN="mm:ss";

    protected ImageButton mediaPrev;
    protected ImageButton mediaRepeat;
    protected TextView mediaTime;
    protected TextView mediaTimeCurrent;
    protected ProgressBar mediacontrollerProgress;

    /**
     * False while the user drags the seek bar; setProgress and the refresh loop both stop updating
     * until the drag ends.
     */
    private boolean normalPlaying=true;

    /**
     * One formatter and one Date are reused for every time label, so stringForTime must be called
     * from a single thread.
     */
    private final SimpleDateFormat simpleDateFormat= new SimpleDateFormat();
    private final Date date= new Date();

    private final Handler mHandler = new MessageHandler(this);

    private static class MessageHandler extends Handler
    {
        private final ExpandedMediaPlayer expandedMediaPlayer;

        MessageHandler( final ExpandedMediaPlayer expandedMediaPlayer )
        {
            this.expandedMediaPlayer=expandedMediaPlayer;
        }

        @Override
        public void handleMessage(final Message msg)
        {
            switch (msg.what)
            {
                // FADE_OUT hides the controls; show then queues SHOW_PROGRESS, which only updates
                // if canShowProgress still holds.
                case FADE_OUT:
                    expandedMediaPlayer.show(false);
                    break;
                case SHOW_PROGRESS:
                    // When the check fails no new message is posted, which ends the loop until
                    // something sends SHOW_PROGRESS again.
                    if ( expandedMediaPlayer.canShowProgress() )
                    {
                        expandedMediaPlayer.setProgress();
                        // Reschedule so the next update lands on the next progress step
                        Message newMessage = obtainMessage(SHOW_PROGRESS);
                        // The delay in milliseconds is 1000 minus the current step: progress 250
                        // waits 750 ms, and progress 1000 waits a full 1000 ms.
                        sendMessageDelayed(newMessage, PROGRESS_STEPS - expandedMediaPlayer.getProgress() % PROGRESS_STEPS);
                    }
                    break;
            }
        }
    };


    public ExpandedMediaPlayer(final Context context)
    {
        super(context);
    }

    public ExpandedMediaPlayer(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ExpandedMediaPlayer(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initMediaPlayerState()
    {
        // Sets the scale before the first refresh so the 0..1000 values from setProgress map onto
        // the whole bar.
        mediacontrollerProgress.setMax(PROGRESS_STEPS);
        handlePlayerUpdate();
    }

    @Override
    public void show(boolean needShow)
    {
        super.show(needShow);
        startShowProgress();
    }

    @Override
    protected void playPauseClicked()
    {
        super.playPauseClicked();

        // isPlaying is read after the base-class handling, so the recorded event follows the
        // resulting state; the play event is skipped when there is no current track.
        if (isPlaying()) {
            MediaItem mediaItem = mediaPlayer.getCurrentTrack();
            if (mediaItem != null)
                track(MixPanel.Event.SONG_PLAYED(MixPanel.Event.SongPlayed.FROM_FULL_SCREEN_PLAYER, mediaItem, mediaPlayer.isShuffle()));
        }
        else {
            track(MixPanel.Event.SONG_PAUSED(MixPanel.Event.SongPaused.FROM_FULL_SCREEN_PLAYER));
        }
    }


    /**
     * Toggles the player's repeat flag, then refreshes so the repeat icon switches between its
     * highlighted and plain image.
     */
    protected void repeat()
    {
        mediaPlayer.setRepeat(!mediaPlayer.isRepeat());
        handlePlayerUpdate();
        track(MixPanel.Event.SONG_REPEAT);
    }

    @Override
    protected void shuffleClicked()
    {
        super.shuffleClicked();
        track(MixPanel.Event.SONG_SHUFFLE(MixPanel.Event.SongShuffle.FROM_FULL_SCREEN_PLAYER));
    }

    @Override
    protected void nextClicked()
    {
        super.nextClicked();
        track(MixPanel.Event.SONG_SKIPPED_FWD(MixPanel.Event.SongSkipped.FROM_FULL_SCREEN_PLAYER));
    }

    protected void prev()
    {
        mediaPlayer.prev();
        track(MixPanel.Event.SONG_SKIPPED_BACK(MixPanel.Event.SongSkipped.FROM_FULL_SCREEN_PLAYER));
    }

    protected void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser)
    {
        // Only user drags seek; programmatic setProgress calls also fire this listener and are
        // ignored here.
        if(fromUser)
        {
            long duration = mediaPlayer.getDuration();
            // Converts a bar step to milliseconds in long arithmetic: step 500 of a 240000 ms
            // track gives 120000 ms, shown as 02:00.
            long newPos = (progress * duration)/1000L;
            mediaPlayer.seekTo( (int) newPos);
            mediaTimeCurrent.setText(stringForTime( (int) newPos));
        }
    }

    protected void onStartTrackingTouch(final SeekBar bar)
    {
        normalPlaying=false;
        // Drops pending refreshes so the loop cannot move the thumb away from the user's finger
        // during the drag.
        mHandler.removeMessages(SHOW_PROGRESS);
    }

    protected void onStopTrackingTouch(final SeekBar bar)
    {
        normalPlaying=true;
        // Refreshes once with normalPlaying restored, then restarts the loop that
        // onStartTrackingTouch cancelled.
        setProgress();
        handlePlayerUpdate();
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    public boolean canShowProgress()
    {
        // Progress updates need a non-drag state, a visible view and a player that has left IDLE.
        return normalPlaying && isShown() && !MediaPlayerState.IDLE.equals(mediaPlayer.getState());
    }

    public void startShowProgress()
    {
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    private String stringForTime(int timeMs)
    {
        date.setTime(timeMs);
        // UTC keeps the local time zone offset out of a formatted duration, so 0 ms formats as
        // 00:00.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Times of an hour or more include hours: 3725000 ms gives 1:02:05, while 65000 ms gives
        // 01:05.
        simpleDateFormat.applyPattern(TimeUnit.MILLISECONDS.toHours(timeMs) > 0 ? HOURS_PATTERN : MINUTES_PATTERN);
        return simpleDateFormat.format(date);
    }

    @Override
    protected void handlePlayerUpdate()
    {
        super.handlePlayerUpdate();

        final MediaPlayerState state = mediaPlayer.getState();

        // Error, idle and preparing states have no position to show, so the loop is stopped, the
        // controls are disabled, and both labels and the bar are reset to zero.
        if (MediaPlayerState.ERROR.equals(state) || MediaPlayerState.IDLE.equals(state)
                || MediaPlayerState.PREPARING.equals(state))
        {
            mHandler.removeMessages(SHOW_PROGRESS);
            updateAllControlsState(false);
            resetProgressBar();
        }
        else
        {
            // Playable states start the refresh loop and enable the controls with their live
            // images.
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
            updateAllControlsState(true);
        }
    }

    private void updateAllControlsState(final boolean enable)
    {
        updateEnableControlsState(enable);
        updateControlsImages(enable);
    }

    private void updateEnableControlsState(final boolean enable)
    {
        mediaPause.setEnabled(enable);
        mediaRepeat.setEnabled(enable);
        mediaShuffle.setEnabled(enable);
        // Previous and next stay disabled unless the player reports it can navigate, even in
        // playable states.
        mediaPrev.setEnabled(enable && mediaPlayer.canNavigate());
        mediaNext.setEnabled(enable && mediaPlayer.canNavigate());
        if(enable)
        {
            // The duration label is set only when enabling; disabled states get their zeros from
            // resetProgressBar.
            mediaTime.setText(stringForTime(mediaPlayer.getDuration()));
        }
    }

    private void resetProgressBar()
    {
        mediaTime.setText(stringForTime(0));
        mediaTimeCurrent.setText(stringForTime(0));
        mediacontrollerProgress.setProgress(0);
    }

    private void updateControlsImages(final boolean enable)
    {
        mediaPrev.setImageResource(enable && mediaPlayer.canNavigate() ? R.drawable.ic_back_white : R.drawable.ic_back_grey);
        mediaNext.setImageResource(enable && mediaPlayer.canNavigate() ? R.drawable.ic_skip_white : R.drawable.ic_skip_grey);
        if (enable)
        {
            mediaPause.setImageResource(mediaPlayer.isPlaying() ? R.drawable.ic_pause_white_lg : R.drawable.ic_play_white_lg);
            mediaShuffle.setImageResource(mediaPlayer.isShuffle() ? R.drawable.ic_shuffle_aqua_lg : R.drawable.ic_shuffle_white_lg);
            mediaRepeat.setImageResource(mediaPlayer.isRepeat() ? R.drawable.ic_repeat_aqua_lg : R.drawable.ic_repeat_white_lg);
        }
        else
        {
            mediaPause.setImageResource(R.drawable.ic_play_grey_lg);
            mediaShuffle.setImageResource(R.drawable.ic_shuffle_grey_lg);
            mediaRepeat.setImageResource(R.drawable.ic_repeat_grey_lg);
        }
    }

    private void setProgress()
    {
        if (normalPlaying)
        {
            int position = mediaPlayer.getCurrentPosition();
            int duration = mediaPlayer.getDuration();
            if (mediacontrollerProgress != null)
            {
                if (duration > 0)
                {
                    // Long arithmetic keeps 1000 times the position from overflowing int: 60000 ms
                    // of 240000 ms gives step 250. A zero duration leaves the primary progress
                    // unchanged.
                    long pos = (long) PROGRESS_STEPS * position / duration;
                    mediacontrollerProgress.setProgress((int) pos);
                }
                int percent = mediaPlayer.getBufferPercentage();
                // The buffer percentage of 0..100 is scaled by 10 onto the same 0..1000 scale, so
                // 40 percent gives 400.
                mediacontrollerProgress.setSecondaryProgress(percent * 10);
            }
            mediaTime.setText(stringForTime(duration));
            mediaTimeCurrent.setText(stringForTime(position));
        }
    }

    /**
     * Current bar step in 0..1000, which the handler uses to time its next refresh.
     */
    public int getProgress()
    {
        return mediacontrollerProgress.getProgress();
    }

    public void hideTrackTitle()
    {
        Android.setViewVisible(currentTrackTitle, false);
    }
}
