/*
 * Recording indicator panel: it inflates its layout, flashes the indicator image, and exposes a
 * duration label that an attached VoiceRecorder updates through RecordingDurationObserver.
 */
package com.ralvera.android.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.VoiceRecorder;

public class RecordingView extends RelativeLayout {

    public final TextView durationView;

    public RecordingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.view_recording, this);

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.flash);
        View recordingImage = findViewById(R.id.recording_indicator);
        recordingImage.startAnimation(animation);

        this.durationView = (TextView) findViewById(R.id.recording_duration);
    }

    /** Shows the recorder's elapsed time until its result is done. */
    public void attach(VoiceRecorder recorder) {
        // Each call adds a new observer, so attaching the same recorder twice updates the label
        // twice per change.
        recorder.addObserver(new RecordingDurationObserver(this));
    }

    public void clearDuration() {
        // Empties the label; an observer still attached keeps writing to it.
        durationView.setText(null);
    }
}
