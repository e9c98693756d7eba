/*
 * Mirrors the room cache's room IDs into a concurrent set. On each cache update, the observer
 * removes the IDs that are gone and then adds the new ones.
 */
package com.ralvera;

import com.google.common.collect.Sets;
import com.ralvera.utils.observers.Observer;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the set of room IDs in sync with the room cache
 */
public class ActiveRoomTracker {
    private static final Logger log = LoggerFactory.getLogger(ActiveRoomTracker.class);

    /**
     * CopyOnWriteArraySet lets readers iterate without locking while the observer changes it.
     */
    public final Set<FlakeId> rooms = new CopyOnWriteArraySet<FlakeId>();

    public ActiveRoomTracker (final RoomCache2 roomCache) {
        roomCache.addObserver(new Observer() {
            @Override
            public void handleUpdate (Object event) {
                final ImmutableSet<FlakeId> updatedRooms = roomCache.getRoomIds();

                log.debug("Got rooms update, keys: {}", updatedRooms);

                // only in current list
                final ImmutableSet<FlakeId> removed = ImmutableSet.copyOf(Sets.difference(rooms, updatedRooms));
                // The difference is copied first because Sets.difference is a live view over
                // rooms, which would shift while removeAll runs.
                rooms.removeAll(removed);

                // only in new list
                final ImmutableSet<FlakeId> added = ImmutableSet.copyOf(Sets.difference(updatedRooms, rooms));
                // Computed after removal; copying again keeps the view stable during addAll.
                rooms.addAll(added);
            }
        });
    }
}
