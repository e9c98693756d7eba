/*
 * Forwards each adapter call to an optional wrapped ListAdapter and relays its change and
 * invalidation events through an internal DataSetObserver. With nothing wrapped it reports zero
 * items, null items and views, and id -1. setWrappedAdapter moves the observer from the old source
 * to the new one, so only the current source triggers notifications.
 */
package com.ralvera;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import com.google.common.base.Optional;

public class WrapperAdapter<Source extends ListAdapter>
    extends BaseAdapter
    implements WrapperListAdapter {

    /**
     * A single observer instance means unregistering on a swap removes exactly what was
     * registered.
     */
    private final SourceObserver observer = new SourceObserver();
    private Optional<Source> wrapped = Optional.absent();

    public final void setWrappedAdapter(Source wrapped) {
        if (this.wrapped.isPresent()) {
            this.wrapped.get().unregisterDataSetObserver(this.observer);
        }

        this.wrapped = Optional.fromNullable(wrapped);

        if (this.wrapped.isPresent()) {
            // This uses the parameter directly, which the isPresent check has just shown to be
            // non-null.
            wrapped.registerDataSetObserver(this.observer);
        }
        // After a swap, views must be rebuilt from the new source, or emptied when there is none.
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return this.wrapped.isPresent() ? getWrappedAdapter().getCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        return this.wrapped.isPresent() ? getWrappedAdapter().getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return this.wrapped.isPresent() ? getWrappedAdapter().getItemId(position) : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return this.wrapped.isPresent() ? getWrappedAdapter().getView(position, convertView, parent) : null;
    }

    @Override
    public final Source getWrappedAdapter() {
        return this.wrapped.orNull();
    }

    final class SourceObserver extends DataSetObserver {
        @Override
        public final void onChanged() {
            // This calls this adapter's own notify methods, so a subclass that overrides them sees
            // forwarded events.
            WrapperAdapter.this.notifyDataSetChanged();
        }

        @Override
        public final void onInvalidated() {
            WrapperAdapter.this.notifyDataSetInvalidated();
        }
    }
}
