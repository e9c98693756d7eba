/*
 * Shows a voice-note attachment inside a chat bubble and drives playback through the shared
 * VoicePlayer instance. The constructor inflates the player layout, moves the inherited timestamp
 * into it, and sends clicks on the bubble and on the play/pause button to one listener. That
 * listener pauses, resumes or loads the attachment. bind sizes the bubble, moves the progress
 * observer from the previous upload or file load to the new one, and refreshes the playback UI.
 * updatePlayback then reposts ProgressUpdater every 100 ms while this attachment is the player's
 * source and is playing or paused. currentAttachment is shared by the click listener and that
 * ticker.
 */
package com.ralvera.android.ui.chat.cell;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.android.app.wipermedia.playertools.mediaplayer.MediaPlayerState;
import com.ralvera.AnalyticsEvents;
import com.ralvera.Attachment;
import com.ralvera.DimensionValue;
import com.ralvera.MixpanelTracker;
import com.ralvera.ProgressBarUpdater;
import com.ralvera.ProgressFuture;
import com.ralvera.UiUtils;
import com.ralvera.VoicePlayer;
import com.ralvera.client.chat.ChatMessage;
import com.google.common.base.Preconditions;

import java.io.File;

@SuppressLint("ViewConstructor")
public class ChatMessageVoiceNoteView extends ChatMessageBaseView {

    /**
     * bind picks one of these widths from attachment.getSize(): 20000 or more gives WIDTH_LONG,
     * 10000 or more gives WIDTH_MEDIUM, and anything smaller gives WIDTH_SHORT.
     */
    private static final DimensionValue WIDTH_SHORT = DimensionValue.of(150, TypedValue.COMPLEX_UNIT_DIP);
    private static final DimensionValue WIDTH_MEDIUM = DimensionValue.of(200, TypedValue.COMPLEX_UNIT_DIP);
    private static final DimensionValue WIDTH_LONG = DimensionValue.of(250, TypedValue.COMPLEX_UNIT_DIP);

    private final Context context;
    private final PlayerViews views;
    /**
     * A single Runnable instance, so every postDelayed call reposts the same object.
     */
    private final ProgressUpdater progressUpdater = new ProgressUpdater();
    /**
     * Feeds load progress into the bar's secondary progress; it is attached to at most one future
     * at a time.
     */
    private final ProgressBarUpdater progressTarget;

    /**
     * Stays null until the first bind, and clicks are ignored until then.
     */
    private Attachment currentAttachment;

    /**
     * At most one of these two futures is non-null after bind; they are kept so the observer can
     * be removed on rebind or detach.
     */
    private ProgressFuture<Attachment> pendingUpload;
    private ProgressFuture<File> pendingFileLoad;

    public ChatMessageVoiceNoteView(Context context, boolean my) {
        this(context, my, null);
    }

    public ChatMessageVoiceNoteView(Context context, boolean my, ViewGroup innerBubble) {
        super(context, my);

        MixpanelTracker.ignoreContext(context);

        // The timestamp is pinned to the bottom-right of the player root; its params are set
        // before views.root.addView so that the add uses them.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        int margin= tinyMargin.toPixels(context);
        params.setMargins(margin, 0, margin, 0);
        timestamp.setLayoutParams(params);

        this.context = context;
        // Inflated with no parent, so the root has no layout params until it is added below; bind
        // later writes the width into those params.
        views = new PlayerViews((ViewGroup) inflate(context, R.layout.view_voice_note, null));
        views.root.addView(timestamp);
        // When an innerBubble is given, it wraps the player and is itself placed in the bubble.
        if (innerBubble == null) {
            bubble.addView(views.root);
        } else {
            innerBubble.addView(views.root);
            bubble.addView(innerBubble);
        }

        // One shared listener makes a tap anywhere on the bubble act like the play/pause button.
        final PlayClickListener playClickListener = new PlayClickListener();
        bubble.setOnClickListener(playClickListener);
        views.playPauseButton.setOnClickListener(playClickListener);

        // Created last because it needs views.progressBar to exist.
        this.progressTarget = ProgressBarUpdater.createSecondaryProgress(views.progressBar);
    }

    /**
     * A null or already finished future gets no observer, so the bar's secondary progress is left
     * as it was.
     */
    private static void observeLoad(ProgressBarUpdater updater, ProgressFuture<?> pendingLoad) {
        if (pendingLoad != null && ! pendingLoad.isDone()) {
            pendingLoad.addObserver(updater);
        }
    }

    /**
     * Example: if the player holds this attachment and is PAUSED, isPlaying is false (the play
     * icon shows) but showProgress is true, so the bar tracks the position and the ticker keeps
     * reposting. If another source is loaded, the size text shows and progress is reset to 0.
     */
    private void updatePlayback(Attachment attachment) {
        final VoicePlayer voicePlayer = VoicePlayer.getInstance(getContext());
        final boolean isCurrent = voicePlayer.isSameSource(attachment);
        final boolean isPlaying = isCurrent && voicePlayer.player.getState() == MediaPlayerState.PLAYING;
        final boolean showProgress = isCurrent &&
                (voicePlayer.player.getState() == MediaPlayerState.PLAYING || voicePlayer.player.getState() == MediaPlayerState.PAUSED);

        views.progressBar.setEnabled(false);
        views.playPauseButton.setBackgroundResource((isPlaying ? R.drawable.ic_av_pause_circle_fill : R.drawable.ic_av_play_circle_fill));

        if (showProgress) {
            final int progress = voicePlayer.player.getCurrentPosition();
            // Max and secondary progress are both set to the duration, so the secondary bar reads
            // full during playback.
            views.progressBar.setMax(voicePlayer.player.getDuration());
            views.progressBar.setSecondaryProgress(voicePlayer.player.getDuration());
            views.progressBar.setProgress(progress);
            views.durationText.setText(UiUtils.formatTimeSpan(progress));

            // Reposting stops only once the else branch runs, that is, when this attachment is no
            // longer the playing or paused source.
            postDelayed(progressUpdater, 100);
        } else {
            // Shows the same formatted attachment.getSize() value that bind sets.
            views.durationText.setText(UiUtils.formatTimeSpan(attachment.getSize()));
            views.progressBar.setProgress(0);
        }
    }

    /**
     * Three outcomes: if this attachment is playing, it pauses; if it is the source but not
     * playing, it resumes; otherwise it becomes the player's source and the loader gets its file
     * future. Both start paths log an analytics event.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            if (currentAttachment == null) { return; }

            final VoicePlayer voicePlayer = VoicePlayer.getInstance(getContext());
            final boolean isCurrent = voicePlayer.isSameSource(currentAttachment);
            final boolean isPlaying = isCurrent && voicePlayer.player.getState() == MediaPlayerState.PLAYING;

            if (isPlaying) {
                voicePlayer.player.pause();
            } else {
                playbackTracker.onEvent(AnalyticsEvents.voiceNotePlayed(outgoing));
                final Attachment msg = currentAttachment;
                if (voicePlayer.isSameSource(msg)) {
                    voicePlayer.player.start();
                } else {
                    voicePlayer.source = msg;
                    voicePlayer.loader.setFuture(msg.getFile());
                }
            }
        }
    }

    /**
     * Each run refreshes the UI, and updatePlayback reposts it only while playback of the current
     * attachment is active or paused.
     */
    final class ProgressUpdater implements Runnable {
        public ProgressUpdater() {
        }

        @Override
        public final void run() {
            // Reads currentAttachment when it runs, so after the view is rebound the next tick
            // updates the new attachment.
            updatePlayback(currentAttachment);
        }
    }

    public final void bind(ChatMessage<?> msg, Attachment attachment) {
        // Fails with IllegalArgumentException for an attachment that is not a voice note.
        Preconditions.checkArgument(attachment.isVoiceNote());

        super.bindMessage(msg);

        final long messageSize = attachment.getSize();

        // Longer notes get a wider bubble
        final DimensionValue width;
        // Example: a size of 15000 fails the first test and passes the second, giving 200 dp; 9999
        // gives 150 dp.
        if (messageSize >= 20000) {
            width = WIDTH_LONG;
        } else if (messageSize >= 10000) {
            width = WIDTH_MEDIUM;
        } else {
            width = WIDTH_SHORT;
        }

        views.root.getLayoutParams().width = width.toPixels(context);
        // Changing the existing params in place does not relayout by itself, so a layout pass is
        // requested here.
        views.root.requestLayout();
        views.durationText.setText(UiUtils.formatTimeSpan(messageSize));

        final boolean uploading = attachment.isUploading();
        final boolean hasFile = attachment.hasFile();
        // Detaching the old futures first keeps a recycled view from showing the previous
        // message's load progress.
        if (pendingUpload != null) {
            pendingUpload.removeObserver(progressTarget);
            pendingUpload = null;
        }
        if (pendingFileLoad != null) {
            pendingFileLoad.removeObserver(progressTarget);
            pendingFileLoad = null;
        }
        // Only one load is observed for progress; with neither an upload nor a file the secondary
        // bar is shown full straight away.
        if (uploading) {
            // An upload in progress takes precedence over the file load.
            pendingUpload = attachment.getUploadProgress();
            observeLoad(progressTarget, pendingUpload);
        } else if (hasFile){
            pendingFileLoad = attachment.getFile();
            observeLoad(progressTarget, pendingFileLoad);
        } else {
            views.progressBar.setSecondaryProgress(views.progressBar.getMax());
        }

        // currentAttachment is set only after this call, so updatePlayback works on the argument
        // passed in, not on the field.
        updatePlayback(attachment);

        this.currentAttachment = attachment;
    }

    /**
     * Static, so one tracker is shared by every voice-note view.
     */
    private static final MixpanelTracker playbackTracker = new MixpanelTracker();

    /**
     * The future references are kept after detaching; the next bind removes the observers again
     * before it replaces them.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (progressTarget != null) {
            if (pendingUpload != null) {
                pendingUpload.removeObserver(progressTarget);
            }
            if (pendingFileLoad != null) {
                pendingFileLoad.removeObserver(progressTarget);
            }
        }
    }

    /**
     * Holds the child views, looked up by id from the inflated layout; a null root throws
     * NullPointerException.
     */
    static final class PlayerViews {

        public final ViewGroup root;
        public final Button playPauseButton;
        public final ProgressBar progressBar;
        public final TextView durationText;

        public PlayerViews(ViewGroup root) {
            this.root = Preconditions.checkNotNull(root);

            playPauseButton = (Button) root.findViewById(R.id.play_pause_button);
            progressBar = (ProgressBar) root.findViewById(R.id.progress);
            durationText = (TextView) root.findViewById(R.id.duration);
        }
    }
}
