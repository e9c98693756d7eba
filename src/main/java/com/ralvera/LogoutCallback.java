/*
 * Runs when a logout future finishes: on failure it shows the error on the activity; on success it
 * wipes the session's local data, removes the current account, clears the activity stack and, once
 * the account removal succeeds, ends the process.
 */
package com.ralvera;

import com.google.common.util.concurrent.FutureCallback;

import com.google.common.util.concurrent.ListenableFuture;
import android.app.Activity;

import com.ralvera.android.app.WiperApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogoutCallback implements FutureCallback<Void> {
    private static final Logger logger = LoggerFactory.getLogger(LogoutCallback.class);
    private final Activity activity;
    protected final WiperApplication app;
    private final WiperClient session;

    public LogoutCallback(final WiperApplication app, final Activity activity, final WiperClient session) {
        this.app = app;
        this.activity = activity;
        this.session = session;
    }

    @Override
    public void onFailure(final Throwable e) {
        // Only shows the error; no data is wiped and the account stays.
        AndroidHelpers.showException(activity, e);
    }

    @Override
    public void onSuccess(final Void v) {
        // Data is wiped before the account removal starts.
        app.wipeData(session);
        ListenableFuture<Boolean> accountRemovalResult = BackupAwareAccountController.create(app).removeCurrentAccount();
        // The stack is cleared right away, without waiting for account removal to finish.
        app.clearActivityStack();
        // The process is killed only after removal reports success, and this callback runs on the
        // main-thread executor.
        Futures.addCallback(accountRemovalResult, new FutureCallback<Boolean>() {
            @Override
            public final void onSuccess(Boolean ret) {
                WiperApplication.killProcess();
            }

            @Override
            public final void onFailure(Throwable error) {
                // On failure the process is left running and the error is only logged.
                logger.error("Failed to remove account: {}", GeneralUtils.describeThrowable(error));
            }
        }, MainThreadExecutor.getInstance());
    }
}
