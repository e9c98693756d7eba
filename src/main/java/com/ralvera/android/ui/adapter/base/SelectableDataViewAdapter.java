package com.ralvera.android.ui.adapter.base;

import android.widget.BaseAdapter;

import com.ralvera.android.ui.adapter.base.selection.SelectableAdapter;
import com.ralvera.android.ui.adapter.base.selection.SelectionHelper;
import com.ralvera.client.DataView;
import com.ralvera.utils.observers.Observable;
import com.ralvera.utils.observers.Observer;

import java.util.Collection;
import java.util.Set;

/**
 * List adapter over a DataView whose rows can be selected by ID; after each data update the
 * selection keeps only the IDs that still exist.
 */
public abstract class SelectableDataViewAdapter<Item, T extends Observable<T>, ID> extends BaseAdapter
        implements SelectableAdapter<ID>, Observer<T> {

    private final DataView<Item, T> dataView;
    private final Selection selection = new Selection();

    protected SelectableDataViewAdapter(DataView<Item, T> dataView) {
        this.dataView = dataView;
        dataView.addObserver(this);
    }

    protected abstract ID getItemID(int position);

    protected abstract boolean hasItemByID(ID itemID);

    public void destroy() {
        dataView.removeObserver(this);
    }

    @Override
    public void handleUpdate(T updatedObject) {
        if (!reindexSelection()) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return dataView.size();
    }

    @Override
    public Item getItem(int position) {
        return dataView.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean toggleSelection(ID id) {
        return selection.toggleSelection(id);
    }

    @Override
    public boolean toggleSelection(int position) {
        return selection.toggleSelection(position);
    }

    @Override
    public void setItemSelected(ID itemId, boolean value) {
        selection.setItemSelected(itemId, value);
    }

    @Override
    public void clearSelection() {
        selection.clearSelection();
    }

    @Override
    public boolean reindexSelection() {
        return selection.reindexSelection();
    }

    @Override
    public void replaceSelection(Collection<? extends ID> ids) {
        selection.replaceSelection(ids);
    }

    @Override
    public void selectAllItems() {
        selection.selectAllItems();
    }

    @Override
    public void setItemSelectedAt(int position, boolean value) {
        selection.setItemSelectedAt(position, value);
    }

    @Override
    public boolean isItemSelectedAt(int position) {
        return selection.isItemSelectedAt(position);
    }

    @Override
    public boolean isItemSelected(ID id) {
        return selection.isItemSelected(id);
    }

    @Override
    public Set<ID> getSelectedItems() {
        return selection.getSelectedItems();
    }

    @Override
    public int getSelectedCount() {
        return selection.getSelectedCount();
    }

    @Override
    public Set<ID> existingSelection() {
        return selection.existingSelection();
    }

    private class Selection extends SelectionHelper<ID> {
        @Override
        protected void onSelectionChanged() {
            notifyDataSetChanged();
        }

        @Override
        protected ID getItemID(int position) {
            return SelectableDataViewAdapter.this.getItemID(position);
        }

        @Override
        protected boolean hasItemByID(ID itemID) {
            return SelectableDataViewAdapter.this.hasItemByID(itemID);
        }

        @Override
        protected int getCount() {
            return SelectableDataViewAdapter.this.getCount();
        }
    }
}
