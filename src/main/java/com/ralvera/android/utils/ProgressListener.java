package com.ralvera.android.utils;

import android.widget.ProgressBar;

import com.ralvera.utils.observers.ProgressObserver;

/**
 * Shows a transfer's progress, in percent, on a progress bar; updates may come from any thread.
 */
public class ProgressListener implements ProgressObserver {
    private final ProgressBar progressBar;

    public ProgressListener(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void onProgressUpdate(final long currentProgress, final long finishValue) {
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setIndeterminate(finishValue <= 0);
                progressBar.setMax(100);
                progressBar.setProgress(finishValue <= 0 ? 0 : (int) (100 * currentProgress / finishValue));
            }
        });
    }
}
