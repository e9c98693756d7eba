/*
 * Binds a SelectionSet of Long ids to a BaseAdapter. The adapter supplies the item count, and each
 * selection change calls notifyDataSetChanged so the rows redraw.
 */
package com.ralvera;

import android.widget.BaseAdapter;

public final class AdapterSelection extends SelectionSet<Long> {
    private final BaseAdapter adapter;

    private AdapterSelection(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public static AdapterSelection of(BaseAdapter adapter) {
        return new AdapterSelection(adapter);
    }

    @Override
    public final Long idAt(int pos) {
        // The id is the position itself, so position 3 becomes id 3L and selections follow
        // positions rather than the adapter's own ids.
        return (long) pos;
    }

    @Override
    public final int getCount() {
        return this.adapter.getCount();
    }

    @Override
    public final void onSelectionChanged() {
        this.adapter.notifyDataSetChanged();
    }
}
