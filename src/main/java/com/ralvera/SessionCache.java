package com.ralvera;

import android.content.Context;
import android.util.SparseArray;

import com.google.common.base.Suppliers;

import javax.annotation.Nullable;
import com.google.common.base.Supplier;
import com.google.common.base.Preconditions;

/**
 * Caches one SessionEntry per session id and builds compositions from it; entries are created
 * lazily and kept for the life of this cache.
 */
public final class SessionCache {

    private static final long[] EMPTY_LONGS = new long[0];

    /**
     * Read and written only inside sessionLock, since SparseArray is not thread safe.
     */
    final SparseArray<SessionEntry> sessions = new SparseArray<>();
    private final SynchronizedExecutor sessionLock = new SynchronizedExecutor();
    final Context appContext;
    final LoaderFactory loader;
    final ConnectivityChecker listener;

    public SessionCache(Context context, @Nullable ConnectivityChecker connectivityChecker) {
        appContext = Preconditions.checkNotNull(context);
        loader = LoaderFactory.of(context);
        listener = connectivityChecker;
    }

    public static ConnectivityChecker createListener(Context context) {
        final LoaderFactory loaderFactory = LoaderFactory.of(context);

        return new ConnectivityChecker() {
            @Override
            public boolean canVibrate() {
                return AndroidHelpers.hasVibratePermission(loaderFactory.create());
            }

            @Override
            public boolean isAudible(int streamType) {
                return AndroidHelpers.isAudible(loaderFactory.create());
            }
        };
    }

    /**
     * The returned supplier loads once on first get and then returns the same composition;
     * deferred loads always use session slot 5.
     */
    public Supplier<AnimationComposition> lazySession(final int value, final long[] stamps) {
        return Suppliers.memoize(new Supplier<AnimationComposition>() {
            @Override
            public AnimationComposition get() {
                // deferred loads always go through session slot 5
                return loadSession(5, value, stamps);
            }
        });
    }

    /**
     * Immediate load through session slot 0 with no stamps.
     */
    public AnimationComposition session(int value) {
        return loadSession(0, value, EMPTY_LONGS);
    }

    /**
     * Finds or creates the entry for sessionId under the lock, so two callers racing on a new id
     * still share one entry; loading happens outside the lock.
     */
    public AnimationComposition loadSession(final int sessionId, int value, long[] stamps) {
        SessionEntry entry = sessionLock.call(new ValueSupplier<SessionEntry>() {
            @Override
            public SessionEntry compute() {
                SessionEntry cached = sessions.get(sessionId);

                if (cached == null) {
                    cached = new SessionEntry(appContext, loader.create(), listener, sessionId);
                    sessions.put(sessionId, cached);
                }

                return cached;
            }
        });

        // The pool load always passes 1 as its last argument.
        return ((SessionEntry.Loader) null).create(entry, entry.pool.load(entry.key, value, 1), stamps);
    }

    public Supplier<AnimationComposition> lazySessionFor(int value) {
        // Each call allocates its own empty stamp array rather than sharing EMPTY_LONGS.
        return lazySession(value, new long[]{});
    }

}
