/*
 * Data view adapter with item selection kept as a set of IDs in an inner MultipleSelectionHelper
 * subclass. The public selection methods delegate to that helper, whose notifyObservers first
 * refreshes this adapter and then tells the selection observers. When the data view changes,
 * selected IDs that hasItemByID no longer finds are dropped, and that one notification stands in
 * for the usual refresh. Positions map to IDs through getItemId.
 */
package com.ralvera.android.ui.adapter;

import com.google.common.collect.Sets;
import com.ralvera.client.DataView;
import com.ralvera.utils.observers.Observable;
import com.ralvera.utils.observers.Observer;

import java.util.Collection;
import java.util.Set;

public abstract class SelectableDataViewAdapter<Item, T extends Observable<T>> extends BaseDataViewAdapter<Item, T> {

    private final SelectionHelper selectionHelper;

    protected SelectableDataViewAdapter(DataView<Item, T> dataView) {
        super(dataView);
        this.selectionHelper = new SelectionHelper();
    }

    @Override
    public void handleUpdate(Object update) {
        // A non-empty selection is reindexed, which always notifies and so already refreshes the
        // list; the base refresh runs only when nothing is selected.
        if(!selectionHelper.reindexSelection()){
            super.handleUpdate(update);
        }
    }

    /**
     * Registers a selection observer on the helper, not a data set observer on the adapter.
     */
    public void addObserver(Observer<? super MultipleSelectionHelper> observer) {
        selectionHelper.addObserver(observer);
    }

    public void clearSelection() {
        selectionHelper.clearSelection();
    }

    public int getSelectedCount() {
        return selectionHelper.getSelectedCount();
    }

    public Set<Long> getSelectedItems() {
        return selectionHelper.getSelectedItems();
    }

    /**
     * Used only by reindexing, to decide which selected IDs survive a data view update.
     */
    protected abstract boolean hasItemByID(long id);

    public boolean isItemSelected(long id) {
        return selectionHelper.isItemSelected(id);
    }

    public boolean isItemSelectedAt(int position) {
        return selectionHelper.isItemSelectedAt(position);
    }

    public void notifyObservers() {
        selectionHelper.notifyObservers();
    }

    public int observersCount() {
        return selectionHelper.observersCount();
    }

    public void removeObserver(Observer<? super MultipleSelectionHelper> observer) {
        selectionHelper.removeObserver(observer);
    }

    public void removeObservers() {
        selectionHelper.removeObservers();
    }

    public void replaceSelection(Collection<? extends Long> ids) {
        selectionHelper.replaceSelection(ids);
    }

    public void selectAllItems() {
        selectionHelper.selectAllItems();
    }

    public void selectAllItems(boolean selected) {
        selectionHelper.selectAllItems(selected);
    }

    public void setItemSelected(long id, boolean isSelected) {
        selectionHelper.setItemSelected(id, isSelected);
    }

    public void setItemSelectedAt(int position, boolean isSelected) {
        selectionHelper.setItemSelectedAt(position, isSelected);
    }

    /**
     * An int argument picks this position overload and a long picks the ID overload:
     * toggleSelection(3) toggles the row at position 3, while toggleSelection(3L) toggles ID 3.
     */
    public boolean toggleSelection(int position) {
        return selectionHelper.toggleSelection(position);
    }

    public boolean toggleSelection(long id) {
        return selectionHelper.toggleSelection(id);
    }

    private class SelectionHelper extends MultipleSelectionHelper {

        /**
         * Tracks only what the last no-argument selectAllItems did, not the actual selection, so
         * manual changes in between do not affect it.
         */
        private boolean lastAllSelected;

        public boolean toggleSelection(int position){
            long id = getItemId(position);
            // A negative ID counts as no item; the selection stays unchanged and the call returns
            // false.
            return id >= 0 ? toggleSelection(id) : false;
        }

        public void selectAllItems(){
            // The first call selects all rows and the next one deselects them, alternating from
            // there.
            lastAllSelected = !lastAllSelected;
            selectAllItems(lastAllSelected);
        }

        public void selectAllItems(boolean selected){
            int count = getCount();
            // Each row changes on its own, so every row whose state changes triggers a separate
            // refresh and observer notification; selecting 3 unselected rows notifies 3 times.
            for(int i = 0; i < count; i++){
                setItemSelectedAt(i, selected);
            }
        }

        public void setItemSelectedAt(int position, boolean selected){
            setItemSelected(getItemId(position), selected);
        }

        public boolean isItemSelectedAt(int position){
            return isItemSelected(getItemId(position));
        }

        // Drops selected IDs that are no longer present in the data view
        private boolean reindexSelection() {
            // Returns true even when every selected ID still exists, since replaceSelection
            // notifies regardless.
            if(selectionHelper.getSelectedCount() > 0){
                selectionHelper.replaceSelection(existingSelection());
                return true;
            } else {
                return false;
            }
        }

        private Set<Long> existingSelection(){
            Set<Long> existingSelected = Sets.newHashSet();
            // The loop walks a snapshot of the copy-on-write set, so the replacement that follows
            // does not disturb it.
            for(long itemID : selectionHelper.getSelectedItems()){
                if(hasItemByID(itemID)){
                    existingSelected.add(itemID);
                }
            }

            return existingSelected;
        }

        @Override
        public void notifyObservers() {
            // The adapter refresh is posted before the selection observers are called.
            SelectableDataViewAdapter.this.notifyDataSetChanged();
            super.notifyObservers();
        }
    }

}
