/*
 * Runnable that releases the held Releasable each time it runs, so the release can be handed to an
 * executor or handler.
 */
package com.ralvera.android.app.notification;

import com.ralvera.Releasable;

public final class ReleaseTask implements Runnable {
    final WiperNotificationService service;
    final Releasable releasable;

    public ReleaseTask(final WiperNotificationService service, final Releasable releasable) {
        this.service = service;
        this.releasable = releasable;
    }

    @Override
    public final void run() {
        this.releasable.release();
    }
}
