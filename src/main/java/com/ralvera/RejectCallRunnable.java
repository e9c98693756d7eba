/*
 * Rejects a call when run, first marking on the app's call controller that the hangup is remote.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.client.calls.Call;

public final class RejectCallRunnable implements Runnable {
    final CallManager manager;
    final Call call;

    public RejectCallRunnable(CallManager manager, Call call) {
        this.manager = manager;
        this.call = call;
    }

    @Override public final void run() {
        CallController service = WiperApplication.getInstance().callController;
        // Set before reject, so the flag is already in place when the rejection is processed.
        service.remoteHangup = Optional.of(Boolean.TRUE);
        call.reject();
    }
}
