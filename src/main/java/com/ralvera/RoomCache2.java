package com.ralvera;

import com.google.common.collect.ImmutableSet;
import com.ralvera.utils.observers.Observer;

import java.util.List;

/**
 * Persistent map from room ID to the room's stored state, held in the client store.
 */
public final class RoomCache2 extends AbstractPersistentMap<RoomCache2, FlakeId, RoomState> {
    private final ObservableValue<RoomCache2> observers = ObservableValue.<RoomCache2>of(this);

    public RoomCache2(final ClientStore clientStore) {
        super(clientStore.getRoomStates());
        clientStore.registerListener(this);
    }

    public final ImmutableSet<FlakeId> getRoomIds() {
        return ImmutableSet.copyOf(map.keySet());
    }

    public final RoomState getRoom(final FlakeId roomId) {
        return get(roomId);
    }

    public final List<RoomState> removeRoomsByIds(final Iterable<FlakeId> roomIds, final boolean notify) {
        return removeValues(roomIds, notify);
    }

    public final void putRooms(final Iterable<RoomState> rooms) {
        addAll(rooms);
    }

    @Override
    public final boolean addObserver(final Observer<? super RoomCache2> observer) {
        return observers.addObserver(observer);
    }

    @Override
    public final void notifyObservers() {
        observers.notifyObservers();
    }

    @Override
    public final boolean removeObserver(final Observer<? super RoomCache2> observer) {
        return observers.removeObserver(observer);
    }
}
