package com.ralvera.android.ui.adapter.base;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.ralvera.MainThreadExecutor;
import com.ralvera.TypedListAdapter;
import com.ralvera.utils.observers.Observable;
import com.ralvera.utils.observers.Observer;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * List adapter over an observable source: each update is turned into an item list off the main
 * thread, in the order the updates came, and shown on the main thread.
 */
public abstract class ReactiveAdapter<Item, T extends Observable<T>> extends BaseAdapter implements TypedListAdapter<Item>, Observer<T>, Iterable<Item> {
    private static final Logger log = LoggerFactory.getLogger(ReactiveAdapter.class);

    private final T source;
    private List<Item> data = ImmutableList.of();

    protected ReactiveAdapter(T source) {
        this.source = source;
        source.addObserver(this);
    }

    protected abstract ImmutableList<? extends Item> transformUpdateInBackground(T updatedObject);

    @Override
    public void handleUpdate(final T updatedObject) {
        ListenableFutureTask<ImmutableList<Item>> transform = ListenableFutureTask.create(new Callable<ImmutableList<Item>>() {
            @Override
            public ImmutableList<Item> call() {
                return ImmutableList.<Item>copyOf(transformUpdateInBackground(updatedObject));
            }
        });
        Futures.addCallback(transform, new FutureCallback<ImmutableList<Item>>() {
            @Override
            public void onSuccess(ImmutableList<Item> result) {
                setData(result);
            }

            @Override
            public void onFailure(Throwable t) {
                log.error("Failed to transform update of {}", updatedObject, t);
            }
        }, MainThreadExecutor.getInstance());
        AsyncTask.SERIAL_EXECUTOR.execute(transform);
    }

    protected void setData(List<Item> data) {
        this.data = data;
        notifyDataSetChangedDirectly();
    }

    /** Tells the list that new data is in; subclasses hook in here to keep their position. */
    protected void notifyDataSetChangedDirectly() {
        notifyDataSetChanged();
    }

    /** The items now shown, in order. */
    @Override
    public Iterator<Item> iterator() {
        return getData().iterator();
    }

    public List<Item> getData() {
        return data;
    }

    @Override
    public int getCount() {
        return getData().size();
    }

    @Override
    public Item getItem(int position) {
        List<Item> items = getData();
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void destroy() {
        source.removeObserver(this);
    }
}
