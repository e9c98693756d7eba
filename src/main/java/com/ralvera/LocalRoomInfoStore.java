/*
 * Holds LocalRoomInfo entries keyed by FlakeId in a ListBackedStore, persisted through the
 * component's room store. The component registers the store when it is built. Entries are ordered
 * by id, and observer calls go to an ObservableValue that wraps the store, so observers receive
 * the store itself.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.collect.Ordering;

public final class LocalRoomInfoStore extends ListBackedStore<LocalRoomInfoStore, FlakeId, LocalRoomInfo> {

    /**
     * Orders entries by the natural order of their FlakeId keys, taken through idFunction.
     */
    private static final Ordering<LocalRoomInfo> ORDERING = Ordering.natural().onResultOf(FunctionCombinators.<FlakeId, LocalRoomInfo>idFunction());
    private final ObservableValue<LocalRoomInfoStore> observers = ObservableValue.of(this);

    public LocalRoomInfoStore(ClientComponent component) {
        super(component.getRoomStore());
        component.register(this);
    }

    @Override
    public final Ordering<LocalRoomInfo> ordering() {
        return ORDERING;
    }

    @Override
    public final boolean addObserver(Observer<? super LocalRoomInfoStore> observer) {
        return observers.addObserver(observer);
    }

    @Override
    public final void notifyObservers() {
        observers.notifyObservers();
    }

    @Override
    public final boolean removeObserver(Observer<? super LocalRoomInfoStore> observer) {
        return observers.removeObserver(observer);
    }
}
