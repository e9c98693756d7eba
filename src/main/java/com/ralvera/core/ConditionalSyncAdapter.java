/*
 * Lets the base sync machinery start the real synchronization only while a predicate allows it.
 * performSync hands every caller the same pending future until a started doSync completes it. If
 * the predicate refuses, the future stays pending, and a later sync call may start the work.
 * Completion callbacks take syncResultLock, which sync holds around performSync, so completing the
 * result and clearing the in-flight marker never interleave with a new call.
 */
package com.ralvera.core;

import com.google.common.base.Predicate;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.Validate;
import com.ralvera.GeneralUtils;

public abstract class ConditionalSyncAdapter extends AbstractSyncAdapter {

    /**
     * A separate field from the base class's private field of the same name; it is replaced only
     * once the previous result is done.
     */
    private SettableFuture<Boolean> currentSyncResult;
    /**
     * Non-null exactly while a doSync started here has not completed, which blocks a second start.
     */
    private FutureCallback<Boolean> syncFunctionCallback;

    /** Decides whether synchronization may be started now. */
    private final Predicate<Void> predicate;

    public ConditionalSyncAdapter(final Executor callbackExecutor, final Predicate<Void> predicate) {
        super(callbackExecutor);

        this.predicate = Validate.notNull(predicate);
    }

    @Override
    protected ListenableFuture<Boolean> performSync(final boolean syncStateChanged) {
        if ((currentSyncResult == null) || currentSyncResult.isDone()) {
            currentSyncResult = SettableFuture.create();
        }

        if (predicate.apply(GeneralUtils.nullVoid) && (syncFunctionCallback == null)) {
            try {
                syncFunctionCallback = new SyncFunctionCallback();
                // Without an executor argument, the callback may run on this thread if doSync's
                // future is already done; because the lock is reentrant, the callback can take
                // syncResultLock again here.
                Futures.addCallback(doSync(), syncFunctionCallback);
            } catch (Exception ex) {
                // If doSync throws, the callback is cleared, so a later call can start another
                // sync.
                currentSyncResult.setException(ex);
                reset();
            }
        }

        return currentSyncResult;
    }

    private void reset() {
        syncFunctionCallback = null;
    }

    private class SyncFunctionCallback implements FutureCallback<Boolean> {

        @Override
        public void onSuccess(final Boolean result) {
            syncResultLock.lock();

            try {
                currentSyncResult.set(result);
                reset();
            } finally {
                syncResultLock.unlock();
            }
        }

        @Override
        public void onFailure(final Throwable t) {
            syncResultLock.lock();

            try {
                currentSyncResult.setException(t);
                reset();
            } finally {
                syncResultLock.unlock();
            }
        }

    }

}
