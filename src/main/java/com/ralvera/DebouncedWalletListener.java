/*
 * Coalesces bursts of wallet events into single calls to doRefresh on the given handler's thread.
 * The event callbacks only raise a pending flag. onWalletChanged consumes that flag and schedules
 * one refresh, which runs at once or after 500 ms depending on when the previous refresh ran.
 */
package com.ralvera;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.bitcoinj.core.Transaction;
import org.bitcoinj.core.Wallet;

public abstract class DebouncedWalletListener implements WalletListener {
    private final AtomicBoolean pending = new AtomicBoolean();
    /**
     * Set by the runner just before doRefresh, so the delay check measures from the start of the
     * last refresh.
     */
    final AtomicLong lastRunTime = new AtomicLong(0);

    private final Runnable runner = new Runnable() {
        @Override
        public final void run() {
            lastRunTime.set(System.currentTimeMillis());
            doRefresh();
        }
    };

    public abstract void doRefresh();

    private final Handler handler;
    private final long delayMillis = 500;

    private final boolean refreshOnReceive = true;
    private final boolean refreshOnSend = true;
    private final boolean refreshOnReorganize = true;

    public DebouncedWalletListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public final void onTransactionConfidenceChanged(Wallet wallet, Transaction tx) {
        if (refreshOnReceive) {
            pending.set(true);
        }
    }

    @Override
    public final void onCoinsReceived() {
        if (refreshOnReceive) {
            pending.set(true);
        }
    }

    @Override
    public final void onCoinsSent() {
        if (refreshOnSend) {
            pending.set(true);
        }
    }

    @Override
    public final void onReorganize() {
        if (refreshOnReorganize) {
            pending.set(true);
        }
    }

    @Override
    public final void onKeysAdded() {}

    @Override
    public final void onScriptsChanged() {}

    // Runs a pending refresh now, or after delayMillis if the last one ran too recently
    @Override
    public final void onWalletChanged() {
        if (pending.getAndSet(false)) {
            // Removes every callback and message queued on this handler, so at most one refresh
            // stays scheduled.
            handler.removeCallbacksAndMessages(null);

            // Example: if the last run was 800 ms ago, the refresh is posted now; if it was 200 ms
            // ago, it waits the full 500 ms.
            if (System.currentTimeMillis() - lastRunTime.get() > delayMillis) {
                handler.post(runner);
            } else {
                handler.postDelayed(runner, delayMillis);
            }
        }
    }
}
