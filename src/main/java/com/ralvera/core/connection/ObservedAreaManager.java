package com.ralvera.core.connection;

import java.util.Set;
import com.ralvera.FlakeId;

/**
 * Tracks which area IDs, per event type, the connection accepts events from.
 */
public interface ObservedAreaManager {
    /**
     * Add new areas ids of given type that should be made observable (events accepted from params).
     * 
     * @param type type of areas.
     * @param areas areas IDs to add.
     */
    void addObservedArea(Event.Type type, Set<FlakeId> areas);
    
    /**
     * Remove areas ids of given type that should be made NOT observable (events accepted from params).
     * 
     * @param type type of areas.
     * @param areas areas IDs to remove.
     */
    void removeObservedArea(Event.Type type, Set<FlakeId> areas);
    
    /**
     * Remove all areas from observable list.
     */
    void removeObservedAreas();
}
