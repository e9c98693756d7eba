package com.ralvera;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.core.AbstractFetchable;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

/**
 * History of a conversation fetched in pages around an anchor message id: the first page is
 * fetched around the start id (the newest known message), later pages move the older and newer
 * borders the server reports; a border the server leaves out means that end was reached.
 */
public abstract class HistoryFetchable implements SyncStatus {
    /** Messages asked for per page. */
    public static final int PAGE_SIZE = 30;

    /** The client the pages are fetched through. */
    protected final WiperClientApi source;
    /** The first page was fetched. */
    public final AtomicBoolean loaded = new AtomicBoolean();

    private volatile Object olderBorder;
    private volatile Object newerBorder;
    private final Function<AbstractFetchable.Borders<?>, Void> borderUpdater = new BorderUpdater();

    protected HistoryFetchable(final WiperClientApi source) {
        this.source = Preconditions.checkNotNull(source);
    }

    /** The anchor of the first page. */
    protected abstract Object getStartId();

    /** The newest message held that is older than the id (null when none). */
    protected abstract Object getHeldOlderThan(Object id);

    /**
     * Fetches the messages around the anchor: {@code countOlder} before it, {@code countNewer}
     * from it on, and stores them; the result tells the new borders.
     */
    protected abstract ListenableFuture<? extends AbstractFetchable.Borders<?>> fetchHistory(Object anchor, int countOlder, int countNewer);

    /** Forgets the borders: the next fetch starts again at the start id. */
    public void reset() {
        loaded.set(false);
        olderBorder = null;
        newerBorder = null;
    }

    public boolean hasOlder() {
        return !loaded.get() || olderBorder != null;
    }

    public boolean hasNewer() {
        return !loaded.get() || newerBorder != null;
    }

    /** The next older page (the first page while none was fetched). */
    public ListenableFuture<Void> fetchOlder() {
        if (!loaded.get()) {
            return fetchFirst();
        }
        if (olderBorder == null) {
            return Futures.immediateFuture(GeneralUtils.nullVoid);
        }
        return Futures.transform(fetchHistory(olderBorder, PAGE_SIZE, 0), borderUpdater);
    }

    /** The next newer page (the first page while none was fetched). */
    public ListenableFuture<Void> fetchNewer() {
        if (!loaded.get()) {
            return fetchFirst();
        }
        if (newerBorder == null) {
            return Futures.immediateFuture(GeneralUtils.nullVoid);
        }
        return Futures.transform(fetchHistory(newerBorder, 0, PAGE_SIZE), borderUpdater);
    }

    private ListenableFuture<Void> fetchFirst() {
        // The pages up to the newest message and down to the messages held from before (the start
        // id may be a newer message than those) follow the first, so none is left out between them.
        return Futures.transformAsync(Futures.transform(fetchHistory(getStartId(), PAGE_SIZE, PAGE_SIZE), borderUpdater), new AsyncFunction<Void, Void>() {
            private Object held;

            @Override
            public ListenableFuture<Void> apply(@Nullable final Void input) {
                held = held == null && olderBorder != null ? getHeldOlderThan(olderBorder) : held;
                return newerBorder != null ? Futures.transformAsync(fetchNewer(), this)
                        : olderBorder != null && held != null && compare(olderBorder, held) > 0 ? Futures.transformAsync(fetchOlder(), this)
                        : Futures.immediateFuture(GeneralUtils.nullVoid);
            }
        });
    }

    // SyncStatus

    @Override
    public final boolean isDirty() {
        return hasOlder();
    }

    @Override
    public final boolean isReady() {
        return loaded.get();
    }

    @Override
    public final ListenableFuture<Void> flush() {
        return fetchOlder();
    }

    /**
     * The first page sets both borders; later pages move a border only outwards, or to null when
     * the page reached that end.
     */
    final class BorderUpdater implements Function<AbstractFetchable.Borders<?>, Void> {
        @Override
        public Void apply(@Nullable final AbstractFetchable.Borders<?> borders) {
            final Object older = borders == null ? null : borders.getOlderID();
            final Object newer = borders == null ? null : borders.getNewerID();
            if (loaded.compareAndSet(false, true)) {
                olderBorder = older;
                newerBorder = newer;
            } else {
                if (olderBorder != null && (older == null || compare(older, olderBorder) < 0)) {
                    olderBorder = older;
                }
                if (newerBorder != null && (newer == null || compare(newer, newerBorder) > 0)) {
                    newerBorder = newer;
                }
            }
            return GeneralUtils.nullVoid;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(final Object a, final Object b) {
        return ((Comparable) a).compareTo(b);
    }
}
