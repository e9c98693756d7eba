/*
 * Finishes the given ScanActivity when run, letting callers post the finish to a Handler.
 */
package com.ralvera.android.ui.wallet.activity;

final class ScanFinisher implements Runnable {
    final ScanActivity activity;

    ScanFinisher (final ScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.finish();
    }
}
