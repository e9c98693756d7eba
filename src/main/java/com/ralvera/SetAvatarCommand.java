/*
 * Album command of type set_avatar that names the album item to use as avatar, serialized under
 * item_id.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class SetAvatarCommand extends UserAlbumCommand {
    @JsonProperty("item_id") private final FlakeId avatarID;

    public SetAvatarCommand(FlakeId avatarID) {
        this.avatarID = avatarID;
    }

    @Override public final String getType() {
        return "set_avatar";
    }
}
