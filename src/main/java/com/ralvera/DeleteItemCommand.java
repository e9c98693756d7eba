/*
 * Album command of type delete that names the one item to remove by its id, sent under item_id.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class DeleteItemCommand extends UserAlbumCommand {
    @JsonProperty("item_id") private final FlakeId itemID;

    public DeleteItemCommand(FlakeId itemID) {
        this.itemID = itemID;
    }

    @Override public final String getType() {
        return "delete";
    }
}
