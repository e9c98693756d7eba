/*
 * Holds the payload nested under "data" in a room message's JSON. One class carries both event
 * fields (account, role, message id, room name) and content fields (local id, text, location,
 * tune, attachment, room id). create fills only the content group, and TRoomMessage.getData fills
 * only the event group for events. NON_EMPTY then drops the unset group from the JSON.
 */
package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;
import com.ralvera.AccountId;
import com.ralvera.FlakeId;
import com.ralvera.FullAttachment;
import com.ralvera.RoomMessageId;
import com.ralvera.Track;
import com.ralvera.client.media.MediaItem;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import com.ralvera.GeoLocation2;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@NoArgsConstructor
@ToString
@EqualsAndHashCode
public final class TRoomMessageData {
    @JsonProperty("account")
    public AccountId memberID;

    @JsonProperty("role")
    public TRoom.Role memberRole;

    /**
     * Package-private, unlike the other fields, yet still serialized through its JsonProperty.
     * TRoomMessage sets it directly from the same package.
     */
    @JsonProperty("message_id")
    RoomMessageId messageID;

    @JsonProperty("room_name")
    public String roomName;

    @JsonProperty("type")
    public Type type;

    @JsonProperty("local_id")
    public String localID;

    @JsonProperty("text")
    public String text;

    @JsonProperty("geoloc")
    public GeoLocation2 location;

    @JsonProperty("tune")
    public Track tune;

    @JsonProperty("attachment")
    public FullAttachment attachment;

    @JsonProperty("room_id")
    public FlakeId roomID;

    /**
     * Leaves every event field null. A null tune stays null; otherwise it is converted from
     * MediaItem to Track.
     */
    public static TRoomMessageData create(FlakeId roomID, Type type, String localID,
                                                 String text, GeoLocation2 geolocation,
                                                 MediaItem tune, FullAttachment attachment) {
        TRoomMessageData data = new TRoomMessageData();
        data.roomID = roomID;
        data.type = type;
        data.localID = localID;
        data.text = text;
        data.location = geolocation;
        data.tune = Optional.fromNullable(tune).transform(MediaItem.toTrack).orNull();
        data.attachment = attachment;
        return data;
    }


    /**
     * Also stored in TRoomMessage's data_type column as an ORMLite enum, saved by name by default.
     * Renaming a constant would break reading rows that were saved under the old name.
     */
    public enum Type {
        room_created,
        room_avatar_changed,
        room_name_changed,
        room_user_added,
        room_user_removed,
        room_user_updated,
        conversation_wiped,

        text,
        location,
        file,
        image,
        video,
        voice_note,
        shortie,
        youtube,
        wiper_film
    }
}
