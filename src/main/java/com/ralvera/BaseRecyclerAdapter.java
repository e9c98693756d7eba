package com.ralvera;

import android.support.v7.widget.RecyclerView;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A recycler adapter whose items are loaded from a source; refresh loads them again and shows
 * them on the main thread.
 */
public abstract class BaseRecyclerAdapter<S, T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final Logger log = LoggerFactory.getLogger(BaseRecyclerAdapter.class);

    private final S source;
    private final Function<S, ListenableFuture<ImmutableList<? extends T>>> loader;
    private ImmutableList<? extends T> items = ImmutableList.of();

    protected BaseRecyclerAdapter(S source, Function<S, ListenableFuture<ImmutableList<? extends T>>> loader) {
        this.source = source;
        this.loader = loader;
    }

    public final void refresh() {
        Futures.addCallback(loader.apply(source), new FutureCallback<ImmutableList<? extends T>>() {
            @Override
            public void onSuccess(ImmutableList<? extends T> result) {
                items = result == null ? ImmutableList.<T>of() : result;
                notifyDataSetChanged();
            }

            @Override
            public void onFailure(Throwable t) {
                log.debug("Failed to load items: {}", t.toString());
            }
        }, MainThreadExecutor.getInstance());
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
