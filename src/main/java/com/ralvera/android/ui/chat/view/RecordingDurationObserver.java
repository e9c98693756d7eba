/*
 * Keeps a RecordingView's duration label in step with a VoiceRecorder it observes.
 */
package com.ralvera.android.ui.chat.view;

import com.ralvera.utils.observers.Observer;
import com.ralvera.UiUtils;
import com.ralvera.VoiceRecorder;

public final class RecordingDurationObserver implements Observer {
    final RecordingView recordingView;

    public RecordingDurationObserver(RecordingView recordingView) {
        this.recordingView = recordingView;
    }

    @Override
    public final void handleUpdate(Object obj) {
        VoiceRecorder recorder = (VoiceRecorder)obj;
        // Elapsed time is now minus the recorder's startTime; it is written before the done check,
        // so the last update is still shown.
        recordingView.durationView.setText(UiUtils.formatTimeSpan(System.currentTimeMillis() - recorder.startTime));
        if (recorder.resultFuture.isDone())
            recorder.removeObserver(this);
    }

}
