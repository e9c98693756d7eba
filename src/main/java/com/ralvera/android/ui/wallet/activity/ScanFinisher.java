package com.ralvera.android.ui.wallet.activity;

/**
 * Closes the scan screen; it is posted so it runs after the result has been set and the frame
 * drawn.
 */
final class ScanFinisher implements Runnable {
    final ScanActivity activity;

    ScanFinisher (final ScanActivity scanactivity) {
        activity = scanactivity;
    }

    @Override
    public final void run() {
        activity.finish();
    }
}
