/*
 * Acquires a real wake lock through the parent class only when the build is not a debug build. In
 * debug builds acquire returns NO_OP, whose release does nothing.
 */
package com.ralvera;

import android.content.Context;

import com.ralvera.android.utils.hw.WakeLockMaintainer;

public final class DeadlineWakeLockMaintainer extends WakeLockMaintainer {
    /**
     * Evaluated once, when the class loads.
     */
    private static final boolean USE_REAL_WAKELOCK = !UserInfo.isDebug();


    public DeadlineWakeLockMaintainer(Context context) {
        super(context);
    }

    @Override public final Releasable acquire() {
        return USE_REAL_WAKELOCK ? super.acquire() : Releasable.NO_OP;
    }
}
