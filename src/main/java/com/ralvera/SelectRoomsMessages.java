/*
 * Room list sync. A SelectRoomsRequest sends what the client already has: known room ids, the
 * latest meta revision and the latest content message id. On each getCommand call it packs them
 * into SyncRoomsInfo inside a "select" command for the room controller. The reply's "data" is read
 * into a RoomsSummary, a value type with lists of updated, deleted and muted rooms and per-room
 * recent, unread and last-read entries. Guava Function constants let callers pull the summary out
 * of a result and the updated rooms out of a summary.
 */
package com.ralvera;

import com.google.common.base.Function;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.connection.WiperApiConnection;
import com.ralvera.core.struct.TRoom;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Value;

import java.util.List;

import javax.annotation.Nonnull;

public final class SelectRoomsMessages {

    /**
     * NON_NULL applies to the command's own properties, so a null requestInfo leaves the "data"
     * key out.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public final static class SelectRoomsCommand extends ApiCommand {
        /** Sync info between client and server */
        @JsonProperty("data") private final SyncRoomsInfo requestInfo;

        private SelectRoomsCommand(SyncRoomsInfo requestInfo) {
            this.requestInfo = requestInfo;
        }

        public static SelectRoomsCommand of(SyncRoomsInfo syncRoomsInfo) {
            return new SelectRoomsCommand(syncRoomsInfo);
        }

        /** Command type */
        @Override public final String getType() { return "select"; }
    }

    @AllArgsConstructor(staticName = "of")
    public static final class SyncRoomsInfo {
        @JsonProperty("room_ids") private final List<FlakeId> knownRoomIDs;
        /**
         * A primitive long, so it is always sent, 0 included.
         */
        @JsonProperty("meta_revision") private final long latestRevision;
        /**
         * The "content_revision" key carries a message id rather than a number.
         */
        @JsonProperty("content_revision") private final RoomMessageId latestMessageID;

    }

    public final static class SelectRoomsRequest extends TypedApiRequest<SelectRoomsResult> {
        private final List<FlakeId> knownRoomIDs;
        private final long latestRevision;
        private final RoomMessageId latestMessageID;

        /**
         * The list reference is stored as given, so changes the caller makes before getCommand is
         * called show up in the sent command.
         */
        public SelectRoomsRequest(List<FlakeId> knownRoomIDs, long latestRevision, RoomMessageId latestMessageID) {
            this.knownRoomIDs = knownRoomIDs;
            this.latestRevision = latestRevision;
            this.latestMessageID = latestMessageID;
        }

        @Override protected final Class<? extends SelectRoomsResult> getResultClass() { return SelectRoomsResult.class; }

        @Override protected final ApiCommand getCommand() {
            // The sync info is rebuilt from the stored fields on each call, with its arguments in
            // field order.
            return SelectRoomsCommand.of(SyncRoomsInfo.of(knownRoomIDs, latestRevision, latestMessageID));
        }

        @Override public final WiperApiConnection.Controller getController() {
            return WiperApiConnection.Controller.room;
        }
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static class SelectRoomsResult extends CommandResult {
        @JsonProperty("data")
        private RoomsSummary roomsSummary;

        /**
         * A static field named like the Lombok getter; Java keeps fields and methods apart, so
         * both exist, and apply calls the getter.
         */
        public static final Function<SelectRoomsResult, RoomsSummary> getRoomsSummary = new Function<SelectRoomsResult, RoomsSummary>() {
            @Override public final RoomsSummary apply(@Nonnull SelectRoomsResult selectRoomsResult) { return selectRoomsResult.getRoomsSummary(); }
        };

        @Override public String toString() {
            return "SelectRooms.Result(roomsSummary=" + getRoomsSummary() + ")";
        }
    }

    @Value
    public final static class RoomsSummary {
        /** Update room list to reflect changes */
        @JsonProperty("updated") private final List<TRoom> updatedRooms;
        /** Update room list to reflect removals */
        @JsonProperty("deleted_ids")private final List<FlakeId> deletedRoomIDs;
        /** Update room list to reflect muted state change */
        @JsonProperty("muted_ids")private final List<FlakeId> mutedRoomIDs;
        @JsonProperty("recent")private final List<RoomRecent> recents;
        @JsonProperty("unread")private final List<RoomUnread> unreadCounters;
        @JsonProperty("last_read_info")private final List<RoomLastReadInfo> lastReadInfo;

        /**
         * With every field final, Jackson builds the summary through this annotated constructor; a
         * key missing from the reply leaves that list null.
         */
        @JsonCreator public RoomsSummary(
                @JsonProperty("updated") List<TRoom> updatedRooms,
                @JsonProperty("deleted_ids") List<FlakeId> deletedRoomIDs,
                @JsonProperty("muted_ids") List<FlakeId> mutedRoomIDs,
                @JsonProperty("recent") List<RoomRecent> recents,
                @JsonProperty("unread") List<RoomUnread> unreadCounters,
                @JsonProperty("last_read_info") List<RoomLastReadInfo> lastReadInfo
        ) {
            this.updatedRooms = updatedRooms;
            this.deletedRoomIDs = deletedRoomIDs;
            this.mutedRoomIDs = mutedRoomIDs;
            this.recents = recents;
            this.unreadCounters = unreadCounters;
            this.lastReadInfo = lastReadInfo;
        }

        /**
         * Returns the updated rooms list, which may be null.
         */
        public final static Function<RoomsSummary, List<TRoom>> getUpdatedRooms
                = new Function<RoomsSummary, List<TRoom>>() {
            @Override public final List<TRoom> apply(@Nonnull RoomsSummary roomsSummary) {
                return roomsSummary.getUpdatedRooms();
            }
        };

        /**
         * Prints every list by name so that logs of a sync show all six parts.
         */
        @Override public final String toString() {
            return "SelectRooms.RoomsSummary(updatedRooms=" + getUpdatedRooms() + ", deletedRoomIDs="
                    + getDeletedRoomIDs() + ", mutedRoomIDs=" + getMutedRoomIDs() + ", recents=" + getRecents()
                    + ", unreadCounters=" + getUnreadCounters() + ", lastReadInfo=" + getLastReadInfo() + ")";
        }
    }
}
