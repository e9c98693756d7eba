/*
 * Executor singleton tied to the Android main looper. A command submitted from the main thread
 * runs immediately; one submitted from any other thread is posted to the main handler and runs
 * later, in posting order.
 */
package com.ralvera;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import javax.annotation.Nonnull;
import com.google.common.base.Preconditions;

public final class MainExecutors implements Executor {
    private static final MainExecutors INSTANCE = new MainExecutors();

    public final Handler handler;
    private final Thread thread;

    private MainExecutors() {
        this(Looper.getMainLooper());
    }

    private MainExecutors(Handler handler) {
        this.handler = Preconditions.checkNotNull(handler);
        // The looper's thread is compared against the calling thread in execute.
        this.thread = handler.getLooper().getThread();
    }

    private MainExecutors(Looper looper) {
        this(new Handler(looper));
    }

    public static MainExecutors getInstance() {
        return INSTANCE;
    }

    @Override
    public final void execute(@Nonnull Runnable command) {
        if (Thread.currentThread() == this.thread) {
            command.run();
        } else {
            this.handler.post(command);
        }
    }
}
