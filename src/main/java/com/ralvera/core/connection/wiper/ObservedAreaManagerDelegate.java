/*
 * Records, per event type, the set of IDs whose events are being watched: adding merges IDs into
 * the type's set, removing subtracts them, and removeObservedAreas drops everything. Every change
 * holds the map's own monitor, so concurrent callers don't corrupt the HashMap or its sets.
 * Subclasses read the live map through getObservedAreaMap.
 */
package com.ralvera.core.connection.wiper;

import com.ralvera.core.connection.Event;
import com.ralvera.core.connection.ObservedAreaManager;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import com.ralvera.FlakeId;

public class ObservedAreaManagerDelegate implements ObservedAreaManager {

    private final HashMap<Event.Type, Set<FlakeId>> observedAreaMap = new HashMap<>();

    @Override
    public void addObservedArea(Event.Type eventType, Set<FlakeId> IDs) {
        // Adding requires non-blank action and entity names, while removal only checks for null.
        Validate.isTrue(isValidEventType(eventType), "Event type " + eventType + " can't be observed");
        Validate.notEmpty(IDs);

        synchronized (observedAreaMap) {
            Set<FlakeId> observedIDs = observedAreaMap.get(eventType);
            if (observedIDs == null) {
                // Copying into a new HashSet keeps the stored set independent of the caller's and
                // mutable even if the caller passed an immutable set.
                observedAreaMap.put(eventType, new HashSet<>(IDs));
            } else {
                observedIDs.addAll(IDs);
            }
        }
    }

    @Override
    public void removeObservedArea(Event.Type eventType, Set<FlakeId> IDs) {
        Validate.notNull(eventType);
        Validate.notEmpty(IDs);
        synchronized (observedAreaMap) {
            Set<FlakeId> observedIDs = observedAreaMap.get(eventType);
            if (observedIDs != null) {
                // Unknown types are ignored, and a set emptied this way stays in the map as an
                // empty entry.
                observedIDs.removeAll(IDs);
            }
        }
    }

    @Override
    public void removeObservedAreas() {
        synchronized (observedAreaMap) {
            observedAreaMap.clear();
        }
    }

    private static boolean isValidEventType(Event.Type eventType) {
        return eventType != null
                && StringUtils.isNotBlank(eventType.getActionName())
                && StringUtils.isNotBlank(eventType.getEntityName());
    }

    protected HashMap<Event.Type, Set<FlakeId>> getObservedAreaMap() {
        // Hands out the live map, not a copy, so readers should synchronize on it to match the
        // lock used by the mutators.
        return observedAreaMap;
    }
}
