/*
 * List adapter that forwards every call to a swappable wrapped adapter and relays its change and
 * invalidation events. setWrappedAdapter moves the internal DataSetObserver from the old adapter
 * to the new one. Both relayed events pass through overridable hooks before they reach this
 * adapter's own observers. With no wrapped adapter, the proxy reports an empty list.
 */
package com.ralvera.android.ui.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import com.google.common.base.Optional;

public class ProxyAdapter<Source extends ListAdapter> extends BaseAdapter implements WrapperListAdapter {

    private final SourceAdapterListener sourceAdapterListener;
    /**
     * Absent until setWrappedAdapter receives a non-null adapter; the count, item, ID and view
     * methods check it before forwarding.
     */
    private Optional<Source> sourceAdapter;

    public ProxyAdapter() {
        this.sourceAdapterListener = new SourceAdapterListener();
        this.sourceAdapter = Optional.absent();
    }

    @Override
    public Source getWrappedAdapter() {
        // Does not check for presence, and Guava's Optional.get throws IllegalStateException when
        // the Optional is absent.
        return sourceAdapter.get();
    }

    public void setWrappedAdapter(Source adapter){
        if(sourceAdapter.isPresent()){
            // Unregistering first keeps a replaced adapter from driving refreshes of this proxy.
            sourceAdapter.get().unregisterDataSetObserver(sourceAdapterListener);
        }

        this.sourceAdapter = Optional.fromNullable(adapter);

        if(sourceAdapter.isPresent()){
            adapter.registerDataSetObserver(sourceAdapterListener);
            // Registering the new adapter also refreshes the list at once.
            onSourceAdapterChanged(adapter);
        } else {
            // Clearing to null refreshes the list too, so it shows no rows.
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return sourceAdapter.isPresent() ? getWrappedAdapter().getCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        return sourceAdapter.isPresent() ? getWrappedAdapter().getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // -1 stands for no item when nothing is wrapped.
        return sourceAdapter.isPresent() ? getWrappedAdapter().getItemId(position) : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return sourceAdapter.isPresent() ? getWrappedAdapter().getView(position, convertView, parent) : null;
    }

    /**
     * Hook for subclasses. The default just refreshes this adapter, so an override must still
     * notify, directly or through super, for the list to update.
     */
    protected void onSourceAdapterChanged(Source sourceAdapter){
        notifyDataSetChanged();
    }

    protected void onSourceAdapterInvalidated(Source sourceAdapter){
        notifyDataSetInvalidated();
    }

    public Optional<Source> getSourceAdapter() {
        return sourceAdapter;
    }

    private class SourceAdapterListener extends DataSetObserver {

        @Override
        public void onChanged() {
            // Looks up the wrapped adapter at event time, which is the adapter this listener is
            // registered with, because setWrappedAdapter moves the listener.
            onSourceAdapterChanged(getWrappedAdapter());
        }

        @Override
        public void onInvalidated() {
            onSourceAdapterInvalidated(getWrappedAdapter());
        }
    }
}
