/*
 * Album command of type set_item_position that moves one item, identified under item_id, to the
 * given position; the long position is not range-checked here.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class SetItemPositionCommand extends UserAlbumCommand {
    @JsonProperty("item_id") private final FlakeId itemID;
    @JsonProperty("position") private final long position;

    public SetItemPositionCommand( FlakeId itemID, long position ) {
        this.itemID = itemID;
        this.position = position;
    }

    @Override public final String getType() {
        return "set_item_position";
    }
}
