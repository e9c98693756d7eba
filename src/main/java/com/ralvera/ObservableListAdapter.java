/*
 * Keeps a list adapter in step with an observable source. It registers as an observer, and the
 * constructor and every handleUpdate start a load that runs the loader on the current background
 * executor. Completions arrive on the main thread, where a load replaces the items only if it
 * started later than the one whose items are shown, and the adapter then notifies immediately.
 * Failures only log at debug level and leave the items in place. Count, item lookup and iteration
 * all go through getItems, which subclasses may override.
 */
package com.ralvera;

import com.google.common.collect.ImmutableList;
import com.ralvera.android.app.WiperApplication;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.FutureCallback;

public abstract class ObservableListAdapter<T, O extends Observable<O>>
        extends ObservingAdapter<O>
        implements SelectableListAdapter<T, O>, TypedListAdapter<T>, Iterable<T> {

    private final static Logger log = LoggerFactory.getLogger(ObservableListAdapter.class);

    protected final MainThreadExecutor uiExecutor = MainThreadExecutor.getInstance();
    protected final ItemsObserver itemsObserver = new ItemsObserver();
    /**
     * current() is asked again on each load, so successive loads may run on different executors.
     */
    private final ThreadAwareSupplier executorSource = WiperApplication.getInstance().taskRunner;
    /**
     * The list starts empty, so nothing shows until the first load succeeds.
     */
    private ImmutableList<T> items = ImmutableList.of();
    private final Function<O, ImmutableList<? extends T>> itemsLoader;
    /**
     * This counter is atomic because load may be called from any thread, while newestSet is
     * touched only in callbacks on the main thread.
     */
    private final AtomicLong loadsStarted = new AtomicLong();
    // The order of the newest load whose items are set; read and written on the main thread only.
    private long newestSet;

    public ObservableListAdapter(O source, Function<O, ImmutableList<? extends T>> loader) {
        super();

        this.itemsLoader = Preconditions.checkNotNull(loader);

        // Observing before the first load means an update that arrives during it starts a newer
        // load rather than being missed.
        observe(Preconditions.checkNotNull(source));
        load(source);
    }

    protected final void setItems(@Nullable ImmutableList<T> items) {
        // A null result, for example from a loader that returns null, becomes an empty list.
        if (items == null) {
            this.items = ImmutableList.of();
        } else {
            this.items = items;
        }
        // This notifies synchronously rather than posting through RefreshingAdapter's executor.
        notifyDataSetChangedNow();
    }

    @Override
    public final void handleUpdate(O source) {
        load(source);
    }

    /**
     * Loads run concurrently without cancellation. A load that finishes after a load started later
     * has set its items is dropped, so the items are those of the newest load finished.
     */
    public final void load(O source) {
        // Loads are numbered 1, 2, 3 in start order. If load 2 finishes first it sets newestSet to
        // 2; load 1 finishing later fails 1 > 2 and is dropped.
        final long order = this.loadsStarted.incrementAndGet();
        final ListenableFuture<ImmutableList<? extends T>> loading =
                com.google.common.base.Preconditions.checkNotNull(
                        this.executorSource.current(),
                        "Executor should never be null")
                        .submit(ApplyCallable.of(this.itemsLoader, source));
        // The callbacks run on uiExecutor, so newestSet needs no locking.
        Futures.addCallback(loading, new FutureCallback<ImmutableList<? extends T>>() {
            @Override
            public void onSuccess(@Nullable ImmutableList<? extends T> result) {
                if (order > newestSet) {
                    newestSet = order;
                    itemsObserver.onSuccess(result);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Failures are not ordered, so an older failing load still logs after a newer load
                // has set items.
                itemsObserver.onFailure(throwable);
            }
        }, this.uiExecutor);
    }

    @Override
    public final int getCount() {
        return this.getItems().size();
    }

    @Nullable
    @Override
    public final T getItem(int position) {
        final List<T> items = getItems();
        Preconditions.checkNotNull(items);

        // A position out of range returns null instead of throwing.
        if (position < 0 || position >= items.size()) {
            return null;
        } else {
            return items.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift whenever the items are replaced.
        return position;
    }

    public ImmutableList<T> getItems() {
        return items;
    }

    @Override
    public final Iterator<T> iterator() {
        return this.getItems().iterator();
    }

    final class ItemsObserver implements FutureCallback<ImmutableList<? extends T>> {
        @SuppressWarnings("unchecked")
        @Override
        public final void onSuccess(@Nullable ImmutableList<? extends T> result) {
            // The cast is sound for reading because an immutable list of a subtype of T only ever
            // yields T values.
            ObservableListAdapter.this.setItems((ImmutableList<T>) result);
        }

        @Override
        public final void onFailure(Throwable throwable) {
            ObservableListAdapter.log.debug("Failed to update adapter data: {}",
                                            GeneralUtils.describeThrowable(throwable));
        }
    }
}
