/*
 * Album command of type copy_avatar that carries one item id, serialized under item_id, for the
 * user_album controller.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class CopyAvatarCommand extends UserAlbumCommand {
    @JsonProperty("item_id") private final FlakeId avatarID;

    public CopyAvatarCommand(FlakeId avatarID) {
        this.avatarID = avatarID;
    }

    @Override public final String getType() {
        return "copy_avatar";
    }
}
