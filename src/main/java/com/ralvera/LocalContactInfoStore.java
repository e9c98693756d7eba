/*
 * Holds LocalContactInfo entries keyed by AccountId in a ListBackedStore, persisted through the
 * component's contact store. The component registers the store when it is built. Entries are
 * ordered by the natural order of their ids. Observer calls go to an ObservableValue that wraps
 * this store, so observers receive the store itself on each notification.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.collect.Ordering;

public final class LocalContactInfoStore extends ListBackedStore<LocalContactInfoStore, AccountId, LocalContactInfo> {

    /**
     * Orders entries by the natural order of the key that idFunction extracts, here the AccountId.
     */
    private static final Ordering<LocalContactInfo> ORDERING = Ordering.natural().onResultOf(FunctionCombinators.<AccountId, LocalContactInfo>idFunction());

    /**
     * Wraps this store, so notifyObservers delivers the store itself to each observer.
     */
    private final ObservableValue<LocalContactInfoStore> observers = ObservableValue.of(this);

    public LocalContactInfoStore(ClientComponent component) {
        super(component.getContactStore());
        component.register(this);
    }

    @Override
    public final Ordering<LocalContactInfo> ordering() {
        return ORDERING;
    }

    @Override
    public final boolean addObserver(Observer<? super LocalContactInfoStore> observer) {
        return observers.addObserver(observer);
    }

    @Override
    public final void notifyObservers() {
        observers.notifyObservers();
    }

    @Override
    public final boolean removeObserver(Observer<? super LocalContactInfoStore> observer) {
        return observers.removeObserver(observer);
    }
}
