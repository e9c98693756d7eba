/*
 * List adapter over a DataView that observes the view and posts every refresh to the application
 * executor instead of running it on the caller's thread. The item count and the items come
 * straight from the DataView. Callers must call destroy to detach the adapter from the view.
 */
package com.ralvera.android.ui.adapter;

import android.widget.BaseAdapter;

import com.ralvera.android.app.WiperApplication;
import com.ralvera.client.DataView;
import com.ralvera.utils.observers.Observable;
import com.ralvera.utils.observers.Observer;

import java.util.concurrent.Executor;

public abstract class BaseDataViewAdapter<Item, T extends Observable<T>> extends BaseAdapter implements Observer<Object> {

    private final DataView<Item, T> dataView;
    private final Executor executor;
    private final Runnable notifyDataSetChanged;

    protected BaseDataViewAdapter(DataView<Item, T> dataView) {
        this.executor = WiperApplication.getInstance().getExecutor();
        this.notifyDataSetChanged = new NotifyDataSetChangedTask();

        this.dataView = dataView;
        // Registering in the constructor means updates arrive as soon as the adapter exists, until
        // destroy removes it.
        dataView.addObserver(this);
    }

    public void destroy(){
        dataView.removeObserver(this);
    }

    @Override
    public void handleUpdate(Object update) {
        executor.execute(notifyDataSetChanged);
    }

    @Override
    public void notifyDataSetChanged() {
        executor.execute(notifyDataSetChanged);
    }

    @Override
    public int getCount() {
        return dataView.size();
    }

    @Override
    public Item getItem(final int position) {
        return dataView.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item ID, so IDs shift when items are inserted or removed.
        return position;
    }

    protected DataView<Item, T> getDataView() {
        return dataView;
    }





    private class NotifyDataSetChangedTask implements Runnable {

        @Override
        public void run() {
            // Calls BaseAdapter's version directly; calling this class's notifyDataSetChanged here
            // would post the task again endlessly.
            BaseDataViewAdapter.super.notifyDataSetChanged();
        }
    }
}
