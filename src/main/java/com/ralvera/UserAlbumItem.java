/*
 * Holds one album entry identified only by its id, a public field written to JSON under the key
 * id.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.experimental.FieldDefaults;

@EqualsAndHashCode
@FieldDefaults(level = AccessLevel.PUBLIC)
public final class UserAlbumItem {
    @JsonProperty("id") FlakeId itemId;

    @Override
    public String toString() {
        return "TUserAlbumItem(ID=" + itemId + ")";
    }
}
