/*
 * Observable set of selected item IDs. Mutators change the set and then notify observers through
 * an ObservableSupport. Single-item changes notify only when the set really changed, while
 * replaceSelection and clearSelection notify every time. Subclasses can override notifyObservers
 * to add their own reaction, since all mutators go through it.
 */
package com.ralvera.android.ui.adapter;

import com.google.common.collect.Sets;
import com.ralvera.utils.observers.Observable;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public class MultipleSelectionHelper implements Observable<MultipleSelectionHelper> {

    private final Set<Long> selectedItems;
    private final ObservableSupport<MultipleSelectionHelper> observableSupport;

    public MultipleSelectionHelper() {
        this.observableSupport = new ObservableSupport<>(this);
        // A copy-on-write set lets callers iterate the selection while it changes; each iteration
        // sees a snapshot.
        this.selectedItems = Sets.newCopyOnWriteArraySet();
    }

    public int getSelectedCount(){
        return selectedItems.size();
    }

    public boolean toggleSelection(long id){
        // Returns the new state: toggling an unselected ID 7 adds it and returns true, and
        // toggling it again removes it and returns false.
        final boolean isSelected = !isItemSelected(id);
        setItemSelected(id, isSelected);

        return isSelected;
    }

    public void setItemSelected(long id, boolean isSelected){
        boolean selectionModified = changeItemSelection(id, isSelected);

        if(selectionModified){
            notifyObservers();
        }
    }

    public Set<Long> getSelectedItems() {
        // The result is a read-only view, so it reflects later selection changes.
        return Collections.unmodifiableSet(selectedItems);
    }

    public void replaceSelection(Collection<? extends Long> ids){
        // Clearing and adding are two separate steps, so a reader between them can see an empty
        // selection; observers are told only after both steps.
        selectedItems.clear();
        selectedItems.addAll(ids);
        notifyObservers();
    }

    public void clearSelection(){
        selectedItems.clear();
        notifyObservers();
    }

    public boolean isItemSelected(long id){
        return selectedItems.contains(id);
    }

    private boolean changeItemSelection(long id, boolean isSelected) {
        // The set's add and remove return whether the set changed, which decides whether
        // setItemSelected notifies.
        return isSelected ? selectedItems.add(id) : selectedItems.remove(id);
    }

    @Override
    public void addObserver(Observer<? super MultipleSelectionHelper> observer) {
        observableSupport.addObserver(observer);
    }

    @Override
    public void notifyObservers() {
        observableSupport.notifyObservers();
    }

    @Override
    public int observersCount() {
        return observableSupport.observersCount();
    }

    @Override
    public void removeObserver(Observer<? super MultipleSelectionHelper> observer) {
        observableSupport.removeObserver(observer);
    }

    @Override
    public void removeObservers() {
        observableSupport.removeObservers();
    }
}
