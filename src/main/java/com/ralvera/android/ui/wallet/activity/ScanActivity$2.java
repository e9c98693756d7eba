package com.ralvera.android.ui.wallet.activity;

/**
 * Closes the scan screen; it is posted so it runs after the result has been set and the frame
 * drawn.
 */
final class ScanActivity$2 implements Runnable {
    final ScanActivity activity;

    ScanActivity$2 (final ScanActivity scanactivity) {
        activity = scanactivity;
    }

    @Override
    public final void run() {
        activity.finish();
    }
}
