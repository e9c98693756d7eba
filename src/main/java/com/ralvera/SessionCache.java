package com.ralvera;

import android.content.Context;
import android.media.AudioManager;
import android.util.SparseArray;

import com.google.common.base.Suppliers;

import javax.annotation.Nullable;
import com.google.common.base.Supplier;
import com.google.common.base.Preconditions;

/**
 * Caches one sound pool player per stream type and builds sounds from it; players are created
 * lazily and kept for the life of this cache.
 */
public final class SessionCache {

    private static final long[] EMPTY_LONGS = new long[0];

    /**
     * Read and written only inside playersLock, since SparseArray is not thread safe.
     */
    final SparseArray<SoundPoolPlayer> players = new SparseArray<>();
    private final SynchronizedExecutor playersLock = new SynchronizedExecutor();
    final Context appContext;
    final SoundPolicy soundPolicy;

    public SessionCache(Context context, @Nullable SoundPolicy soundPolicy) {
        appContext = Preconditions.checkNotNull(context);
        this.soundPolicy = soundPolicy;
    }

    public static SoundPolicy createSoundPolicy(final Context context) {
        return new SoundPolicy() {
            @Override
            public boolean isVibrationEnabled() {
                return AndroidHelpers.hasVibratePermission(context);
            }

            @Override
            public boolean isStreamEnabled(int streamType) {
                return AndroidHelpers.isAudible(context);
            }
        };
    }

    /**
     * The returned supplier loads once on first get and then returns the same composition;
     * deferred loads always use stream type 5.
     */
    public Supplier<AnimationComposition> forSoundWithVibration(final int value, final long[] stamps) {
        return Suppliers.memoize(new Supplier<AnimationComposition>() {
            @Override
            public AnimationComposition get() {
                // deferred loads always go through stream type 5
                return createSound(5, value, stamps);
            }
        });
    }

    /**
     * Immediate load through stream type 0 with no stamps.
     */
    public AnimationComposition createCallSound(int value) {
        return createSound(0, value, EMPTY_LONGS);
    }

    /**
     * Finds or creates the entry for streamType under the lock, so two callers racing on a new type
     * still share one entry; loading happens outside the lock.
     */
    public AnimationComposition createSound(final int streamType, int value, long[] stamps) {
        SoundPoolPlayer entry = playersLock.call(new ValueSupplier<SoundPoolPlayer>() {
            @Override
            public SoundPoolPlayer compute() {
                SoundPoolPlayer cached = players.get(streamType);

                if (cached == null) {
                    cached = new SoundPoolPlayer(appContext, (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE), soundPolicy, streamType);
                    players.put(streamType, cached);
                }

                return cached;
            }
        });

        // The pool load always passes 1 as its last argument.
        return SoundPoolPlayer.SoundPoolStream.create(entry, entry.soundPool.load(entry.context, value, 1), stamps);
    }

    public Supplier<AnimationComposition> forSound(int value) {
        // Each call allocates its own empty stamp array rather than sharing EMPTY_LONGS.
        return forSoundWithVibration(value, new long[]{});
    }

}
