/*
 * Reference-counts callers that need the CPU kept awake and holds one partial wake lock only while
 * at least one caller is outstanding. acquire and each returned handle's release both hand their
 * work to the same SynchronizedExecutor, so the counter and the cached lock are changed by one
 * task at a time. The lock is created lazily on the first acquire from the context's power manager
 * and a tag built from the context, then cached and reused for every later cycle.
 */
package com.ralvera.android.utils.hw;

import android.content.Context;
import android.os.PowerManager;

import com.google.common.base.Optional;
import com.ralvera.BinaryFunction;
import com.ralvera.Checks;
import com.ralvera.ErrorReporter;
import com.ralvera.Functional;
import com.ralvera.FunctionCombinators;
import com.ralvera.GeneralUtils;
import com.ralvera.Releasable;
import com.google.common.base.Function;
import com.ralvera.SynchronizedExecutor;
import com.ralvera.SystemServices;
import com.ralvera.ValueSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** will maintain wakelock property (acquire when the acquire counter leaves 0 and release on counter == 0) */
public class WakeLockMaintainer {
    final static Logger LOG = LoggerFactory.getLogger(WakeLockMaintainer.class);

    /**
     * Calling it builds a new wake lock: WakeLockCreator casts its first argument to PowerManager
     * and its second to String, so the power-manager function's result and the tag from
     * GetComponentName must arrive in that order.
     */
    final private ValueSupplier<PowerManager.WakeLock> wakeLockSupplier;
    /**
     * Count of outstanding acquire calls. It is touched only inside serialExecutor tasks, so
     * increments and decrements never interleave.
     */
    int acquireCount;
    /**
     * Empty until the first successful creation; after that it keeps the same lock, even while
     * released, so later acquires reuse it.
     */
    Optional<PowerManager.WakeLock> wakeLock = Optional.absent();

    private final SynchronizedExecutor serialExecutor = new SynchronizedExecutor();

    public WakeLockMaintainer(final Context ctx) {

        Context _ctx = Checks.notNull(ctx);

        // power manager and component name of the context feed the wakelock creator
        this.wakeLockSupplier = FunctionCombinators.bind(
                FunctionCombinators.compose(
                        FunctionCombinators.zipFunctions(SystemServices.powerManagerFunction, GetComponentName.apply),
                        Functional.pairwise(new WakeLockCreator())),
                _ctx);
    }

    public Releasable acquire() {

        serialExecutor.run(new Runnable() {
            @Override
            public final void run() {
                // cnt is the value before the increment, so only the step from 0 to 1 acquires.
                // Example: three acquires give counts 1, 2, 3 and only the first touches the lock.
                int cnt = acquireCount++;
                LOG.debug("On acquire new wakelock stack size: {}", acquireCount);
                if (cnt == 0) {
                    try {
                        LOG.debug("Acquiring wakelock");
                        PowerManager.WakeLock lock = wakeLock.or(wakeLockSupplier);
                        wakeLock = Optional.of(lock);
                        lock.acquire();
                        LOG.debug("Wakelock acquired");
                    } catch (Exception e) {
                        // The count has already gone up even on failure, so the matching release
                        // still decrements it.
                        LOG.error("Failed to get wakelock. MIUI OS on app init?");
                        ErrorReporter.report(e);
                    }
                }
            }
        });

        return new Releasable.DeadlineWakeLock(new Releasable() {
            @Override
            public final void release() {
                serialExecutor.run(new Runnable() {
                    @Override
                    public final void run() {
                        // Guards against more releases than acquires: the count never goes below
                        // zero, and an extra release only logs a stack description.
                        if (acquireCount > 0) {
                            --acquireCount;
                            int cnt = acquireCount;
                            LOG.debug("On release new wakelock stack size: {}", cnt);
                            // Only the step back to zero releases the lock; with releases taking
                            // the count 3, 2, 1, 0, only the last one reaches it.
                            if (cnt == 0) {
                                LOG.debug("Releasing wakelock");
                                for (PowerManager.WakeLock lock : wakeLock.asSet()) {
                                    lock.release();
                                    LOG.debug("Wakelock released");
                                }
                            }
                        } else {
                            LOG.error(
                                    "Tried to release wakelock then no wakelock was acquired earlier! {}",
                                    GeneralUtils.describeThrowable(new IllegalStateException("")));
                        }
                    }
                });
            }
        });
    }

    /** builds the wakelock tag from package name and context class */
    enum GetComponentName implements Function<Context, String> {
        apply;

        @Override
        public final String apply(final Context ctx) {
            // For example, a context of class pkg.MyService in package pkg gives the tag
            // pkg/pkg.MyService.
            return ctx.getPackageName() + "/" + ctx.getClass().getName();
        }
    }

    final static class WakeLockCreator implements BinaryFunction {
        private final int flags;
        /**
         * A partial wake lock keeps the CPU running while the screen and keyboard may turn off.
         */
        WakeLockCreator() { this.flags = PowerManager.PARTIAL_WAKE_LOCK; }

        @Override
        public final Object apply2(final Object obj1, final Object obj2) {
            PowerManager pm = (PowerManager) obj1;
            String tag = (String) obj2;
            return pm.newWakeLock(flags, tag);
        }
    }
}
