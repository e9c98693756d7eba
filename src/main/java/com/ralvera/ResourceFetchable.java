package com.ralvera;

import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.core.AbstractFetchable;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;
import com.google.common.util.concurrent.Futures;
import com.google.common.base.Preconditions;

/**
 * A paged server resource read around anchors: keeps the oldest and newest loaded ids, as
 * core.AbstractFetchable does; a null border after loading means that end has no more pages.
 */
public abstract class ResourceFetchable implements SyncStatus {
    public final AtomicBoolean loaded = new AtomicBoolean();
    Comparable olderBorder;
    Comparable newerBorder;
    protected final WiperClientApi context;
    private final int pageSize;
    private final Function<AbstractFetchable.Borders<?>, Void> borderUpdater = new BorderUpdater();

    protected ResourceFetchable(WiperClientApi context, int pageSize) {
        this.context = Preconditions.checkNotNull(context);
        ArgumentChecks.inclusiveBetween(1, Integer.MAX_VALUE, pageSize);
        this.pageSize = pageSize;
    }

    protected abstract ListenableFuture<? extends AbstractFetchable.Borders<?>> fetchPage(Anchor anchor, int newerLimit, int olderLimit);

    /** Loads the page around the anchor and widens the loaded borders by it. */
    public final ListenableFuture<Void> fetchHistory(Anchor anchor, int newerLimit, int olderLimit) {
        return Futures.transform(fetchPage(anchor, newerLimit, olderLimit), borderUpdater);
    }

    public final ListenableFuture<Void> fetchNewer() {
        return fetchHistory(loaded.get() ? toAnchor(newerBorder) : Anchor.OLDEST, pageSize, 0);
    }

    public final ListenableFuture<Void> fetchOlder() {
        return fetchHistory(loaded.get() ? toAnchor(olderBorder) : Anchor.NEWEST, 0, pageSize);
    }

    public final boolean hasNewer() {
        return !loaded.get() || newerBorder != null;
    }

    public final boolean hasOlder() {
        return !loaded.get() || olderBorder != null;
    }

    public final void reset() {
        loaded.set(false);
        olderBorder = null;
        newerBorder = null;
    }

    private static Anchor toAnchor(Comparable border) {
        return border instanceof Anchor ? (Anchor) border : Anchor.fromFlakeId((FlakeId) border);
    }

    /** As core.AbstractFetchable.shouldMoveBorder: a loaded null always ends that side. */
    @SuppressWarnings("unchecked")
    protected boolean shouldMoveBorder(Comparable current, Comparable afterLoadedBorder, AbstractFetchable.BorderType type) {
        if (current == null) return false;
        if (afterLoadedBorder == null) return true;
        final int compareResult = current.compareTo(afterLoadedBorder);
        return (compareResult < 0 && type == AbstractFetchable.BorderType.NEWER)
            || (compareResult > 0 && type == AbstractFetchable.BorderType.OLDER);
    }

    @Override
    public final boolean isDirty() {
        return hasOlder();
    }

    @Override
    public final boolean isReady() {
        return loaded.get();
    }

    @Override
    public ListenableFuture<Void> flush() {
        return fetchOlder();
    }

    final class BorderUpdater implements Function<AbstractFetchable.Borders<?>, Void> {
        @Override
        public final Void apply(@Nullable AbstractFetchable.Borders<?> borders) {
            final Comparable olderID = (Comparable) borders.getOlderID();
            final Comparable newerID = (Comparable) borders.getNewerID();
            if (loaded.compareAndSet(false, true)) {
                olderBorder = olderID;
                newerBorder = newerID;
            } else {
                if (shouldMoveBorder(olderBorder, olderID, AbstractFetchable.BorderType.OLDER)) {
                    olderBorder = olderID;
                }
                if (shouldMoveBorder(newerBorder, newerID, AbstractFetchable.BorderType.NEWER)) {
                    newerBorder = newerID;
                }
            }
            return GeneralUtils.nullVoid;
        }
    }
}
