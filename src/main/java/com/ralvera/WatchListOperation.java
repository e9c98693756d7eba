/*
 * One pending watch-list change, an add or a remove by movie ID, readable from JSON; Lombok
 * equality lets identical operations match when one is removed from a queue.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class WatchListOperation {

    public final Long movieID;
    public final boolean toRemove;

    @JsonCreator
    public WatchListOperation(@JsonProperty("movieID") Long id, @JsonProperty("toRemove") boolean toRemove) {
        this.movieID = id;
        this.toRemove = toRemove;
    }
}
