/*
 * Messages for changing a room's details. An UpdateRoomRequest holds a TRoom. On each getCommand
 * call it copies the id, name, avatar, owner, admin, member and deleted-member values into an
 * UpdateRoomCommand of type "update" for the room controller. The reply's "data" is kept untyped
 * in an UpdateRoomResult.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.struct.TRoom;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Set;

public final class UpdateRoomMessages {

    /**
     * NON_EMPTY leaves out nulls and empty strings or sets, so only the fields that hold something
     * are sent; an empty admins set sends no "admins" key at all.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static final class UpdateRoomCommand extends ApiCommand {
        @JsonProperty("id") private final FlakeId roomID;
        /** Room name. */
        @JsonProperty("name") private final String name;
        /** Room's avatar. */
        @JsonProperty("avatar") private final FlakeId avatarID;
        @JsonProperty("owner") private final AccountId owner;
        /**
         * admins, members and deletedMembers share the type Set<AccountId>, so their order in of()
         * and in the constructor must match.
         */
        @JsonProperty("admins") private final Set<AccountId> admins;
        @JsonProperty("members") private final Set<AccountId> members;
        /** "none" set means "to delete". */
        @JsonProperty("none") private final Set<AccountId> deletedMembers;

        private UpdateRoomCommand(
                FlakeId roomID,
                String name,
                FlakeId avatarID,
                AccountId owner,
                Set<AccountId> admins,
                Set<AccountId> members,
                Set<AccountId> deletedMembers
        ) {
            this.roomID = roomID;
            this.name = name;
            this.avatarID = avatarID;
            this.owner = owner;
            this.admins = admins;
            this.members = members;
            this.deletedMembers = deletedMembers;
        }

        /**
         * Seven arguments in the order roomID, name, avatarID, owner, admins, members,
         * deletedMembers; getCommand passes them in that order.
         */
        public static UpdateRoomCommand of(
                FlakeId roomID,
                String name,
                FlakeId avatarID,
                AccountId owner,
                Set<AccountId> admins,
                Set<AccountId> members,
                Set<AccountId> deletedMembers
        ) {
            return new UpdateRoomCommand(roomID, name, avatarID, owner, admins, members, deletedMembers);
        }

        /** Command type */
        @Override public final String getType() { return "update"; }
    }

    public static final class UpdateRoomRequest extends TypedApiRequest<UpdateRoomResult> {
        /**
         * The whole TRoom is kept, and its values are read only when getCommand runs.
         */
        private final TRoom updatedRoomDetails;

        public UpdateRoomRequest(TRoom updatedRoomDetails) {
        this.updatedRoomDetails = updatedRoomDetails;
    }

        @Override protected final Class<? extends UpdateRoomResult> getResultClass() { return UpdateRoomResult.class; }

        @Override protected final ApiCommand getCommand() {
            // Each TRoom getter feeds one command field, so a null or empty value in the room is
            // left out of the JSON by NON_EMPTY.
            return UpdateRoomCommand.of(
                    updatedRoomDetails.getID(),
                    updatedRoomDetails.getName(),
                    updatedRoomDetails.getAvatarID(),
                    updatedRoomDetails.getOwner(),
                    updatedRoomDetails.getAdmins(),
                    updatedRoomDetails.getMembers(),
                    updatedRoomDetails.getDeletedMembers()
            );
        }

        @Override public final WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.room;
        }
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class UpdateRoomResult extends CommandResult {
        /**
         * The reply payload is kept as an untyped Object.
         */
        @JsonProperty("data")
        private Object result;

        @Override public String toString() {
            return "UpdateRoom.Result(result=" + getResult() + ")";
        }
    }
}
