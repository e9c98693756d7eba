/*
 * Represents a room message as both an ORMLite table row and a Jackson JSON object. The
 * event-target fields (message, member, room name, role) and the content fields (text, location)
 * are stored as flat columns. In JSON they all appear inside one nested "data" object, which
 * getData builds and setData unpacks. getData picks its branch from type, so type must be set
 * before it is called. Static Guava functions, predicates and an ordering let callers pull out
 * fields, filter by delivery status, sort by ID, and set the status or room id inside collection
 * transforms.
 */
package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.Ordering;
import com.ralvera.AccountId;
import com.ralvera.Exceptions;
import com.ralvera.FlakeId;
import com.ralvera.FullAttachment;
import com.ralvera.FunctionCombinators;
import com.ralvera.Identifiable;
import com.ralvera.OptionalUtils;
import com.ralvera.PredicateFactories;
import com.ralvera.RoomMessageId;
import com.ralvera.Timestamp;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.db.persister.RoomMessageIDPersister;
import com.ralvera.core.db.persister.TGeolocationPersister;
import com.ralvera.core.db.persister.UAccountIDPersister;
import com.ralvera.core.db.persister.UDateTimePersister;
import com.ralvera.core.db.persister.UFlakeIDPersister;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import javax.annotation.Nonnull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.ralvera.GeoLocation2;

/**
 * Lombok equality and hash code use only ID, so two messages with the same ID are equal whatever
 * their other fields hold. Two messages that both have a null ID are also equal.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@ToString
@EqualsAndHashCode(of = "ID")
@Getter
@Setter
public class TRoomMessage implements Identifiable<RoomMessageId> {
    public static final Function<TRoomMessage, RoomMessageId> getID = FunctionCombinators.idFunction();

    public static final String FIELD_ID = "id";
    /**
     * Serialized as "id". It is the only field used by equals, hashCode and orderByID.
     */
    @JsonProperty(FIELD_ID)
    @DatabaseField(columnName = FIELD_ID, persisterClass = RoomMessageIDPersister.class, unique = true, canBeNull = true)
    private RoomMessageId ID;

    public static final String FIELD_ROOM_ID = "room_id";
    @DatabaseField(columnName = FIELD_ROOM_ID, persisterClass = UFlakeIDPersister.class, index = true)
    @JsonIgnore
    private FlakeId roomID;

    public static final String FIELD_LOCAL_ID = "local_id";
    /**
     * Hidden at the top level but copied into data.local_id for the message type only. The event
     * branch of getData leaves it out, while setData always overwrites it.
     */
    @DatabaseField(columnName = FIELD_LOCAL_ID, index = true)
    @JsonIgnore
    private String localID;

    @JsonProperty("created")
    @DatabaseField(columnName = "created", persisterClass = UDateTimePersister.class)
    private Timestamp created;

    @JsonProperty("type")
    @DatabaseField(columnName = "type")
    private Type type;

    public static final String FIELD_FROM = "from";
    public static final Function<TRoomMessage, AccountId> getFrom = new FromExtractor();
    @JsonProperty(FIELD_FROM)
    @DatabaseField(columnName = FIELD_FROM, persisterClass = UAccountIDPersister.class)
    private AccountId from;

    public static final Function<TRoomMessage, Type> getType = new TypeExtractor();


    /**
     * Stored as its own column. In JSON it appears only as data.type, through getData and setData.
     */
    @DatabaseField(columnName = "data_type")
    @JsonIgnore
    private TRoomMessageData.Type dataType;

    public static final Function<TRoomMessage, Timestamp> getCreated = new CreatedExtractor();

    public static final Function<TRoomMessage, MessageDeliveryStatus> getStatus = new StatusExtractor();

    // Matches messages whose current status is below the given one.
    public static Predicate<TRoomMessage> canUpdateStatus(MessageDeliveryStatus newStatus) {
        return Predicates.compose(PredicateFactories.lessThan(newStatus), getStatus);
    }


    /**
     * The returned function changes its argument in place and returns the same instance. Through a
     * lazy Guava view such as Lists.transform, the status is written again each time an element is
     * read.
     */
    public static Function<TRoomMessage, TRoomMessage> updateStatus(MessageDeliveryStatus newStatus) {
        return new StatusUpdater(newStatus);
    }

    @JsonProperty("status")
    @DatabaseField(columnName = "status")
    private MessageDeliveryStatus status;

    /**
     * This field and the three below are filled into data only when type is event.
     */
    @DatabaseField(columnName = "event_message_id", persisterClass = RoomMessageIDPersister.class)
    @JsonIgnore
    private RoomMessageId targetMessageID;

    @DatabaseField(columnName = "event_member_id", persisterClass = UAccountIDPersister.class)
    @JsonIgnore
    private AccountId targetMemberID;

    @DatabaseField(columnName = "event_room_name")
    @JsonIgnore
    private String targetRoomName;

    @DatabaseField(columnName = "event_member_role")
    @JsonIgnore
    private TRoom.Role targetMemberRole;

    @DatabaseField(columnName = "text", dataType = DataType.LONG_STRING)
    @JsonIgnore
    private String text;

    @DatabaseField(columnName = "location", persisterClass = TGeolocationPersister.class)
    @JsonIgnore
    private GeoLocation2 location;

    /**
     * This and tune have no DatabaseField annotation, so they are not persisted as columns. They
     * reach JSON only through data for the message type.
     */
    @JsonIgnore
    private FullAttachment attachment;

    /**
     * Held here as a MediaItem, while the JSON data carries a Track. getData converts with
     * MediaItem.toTrack and setData converts back with MediaItem.fromTrack.
     */
    @JsonIgnore
    private MediaItem tune;

    static final class FromExtractor implements Function<TRoomMessage, AccountId> {
        private FromExtractor() {}

        @Override
        public AccountId apply(@Nonnull TRoomMessage input) {
            return input.getFrom();
        }
    }

    static final class TypeExtractor implements Function<TRoomMessage, Type> {
        private TypeExtractor() {}

        @Override
        public Type apply(@Nonnull TRoomMessage input) {
            return input.getType();
        }
    }

    static final class CreatedExtractor implements Function<TRoomMessage, Timestamp> {
        private CreatedExtractor() {}

        @Override
        public Timestamp apply(@Nonnull TRoomMessage input) {
            return input.getCreated();
        }
    }

    static final class StatusExtractor implements Function<TRoomMessage, MessageDeliveryStatus> {
        private StatusExtractor() {}

        @Override
        public MessageDeliveryStatus apply(@Nonnull TRoomMessage input) {
            return input.getStatus();
        }
    }

    public static final Function<TRoomMessage, Optional<FullAttachment>> getAttachment = new AttachmentExtractor();

    static final class AttachmentExtractor implements Function<TRoomMessage, Optional<FullAttachment>> {
        private AttachmentExtractor() {}

        @Override
        public Optional<FullAttachment> apply(@Nonnull TRoomMessage input) {
            // Absent when no attachment is set.
            return Optional.fromNullable(input.getAttachment());
        }
    }

    static final class MusicExtractor implements Function<TRoomMessage, Optional<MediaItem>> {
        private MusicExtractor() {}

        @Override
        public Optional<MediaItem> apply(@Nonnull TRoomMessage input) {
            // Absent when there is no tune, or when MediaItem.isMusic rejects it. Otherwise it
            // holds the tune itself.
            return OptionalUtils.flatMapOptional(Optional.fromNullable(input.getTune()), new Function<MediaItem, Optional<MediaItem>>() {
                @Override
                public Optional<MediaItem> apply(@Nonnull MediaItem input) {
                    return MediaItem.isMusic.apply(input) ? Optional.of(input) : Optional.<MediaItem>absent();
                }
            });
        }
    }

    public static final Function<TRoomMessage, Optional<MediaItem>> getMusic = new MusicExtractor();

    /**
     * True only when getMusic yields a present value.
     */
    public static final Predicate<TRoomMessage> hasMusic = Predicates.compose(PredicateFactories.<MediaItem>isPresent(), getMusic);
    
    /**
     * Natural ordering rejects nulls, so every message compared must have a non-null ID.
     */
    public static final Ordering<TRoomMessage> orderByID = Ordering.natural().onResultOf(getID);


    @AllArgsConstructor(access = AccessLevel.PUBLIC)
    static final class StatusUpdater implements Function<TRoomMessage, TRoomMessage> {
        private final MessageDeliveryStatus status;
        @Override
        public TRoomMessage apply(@Nonnull TRoomMessage input) {
            input.setStatus(status);
            return input;
        }
    }

    @AllArgsConstructor(access = AccessLevel.PUBLIC)
    public static final class RoomIDUpdater implements Function<TRoomMessage, TRoomMessage> {
        private final FlakeId roomID;
        @Override
        public TRoomMessage apply(@Nonnull TRoomMessage input) {
            input.setRoomID(roomID);
            return input;
        }
    }

    public enum Type {
        event,
        message
    }

    @JsonProperty("data")
    public TRoomMessageData getData() {
        // Switching on a null type throws NullPointerException, so type must be set first.
        switch (type) {
            case event: {
                // Only the event-target fields and dataType are copied. Text, location, tune,
                // attachment, localID and roomID are left null, so NON_EMPTY omits them from JSON.
                TRoomMessageData data = new TRoomMessageData();
                data.type = dataType;
                data.memberID = targetMemberID;
                data.memberRole = targetMemberRole;
                data.messageID = targetMessageID;
                data.roomName = targetRoomName;
                return data;
            }
            case message:
                // The event-target fields are not passed, so they stay null in the result.
                return TRoomMessageData.create(roomID, dataType, localID, text, location, tune, attachment);
            default:
                // Reached only if Type gains a constant with no case here.
                throw Exceptions.unsupported("unknown data type");
        }
    }

    @JsonProperty("data")
    public void setData(TRoomMessageData data) {
        // Copies every field whatever the current type is. For example, an event payload carrying
        // text still sets text. data.roomID is not read, so roomID keeps its value, and a null
        // data throws NullPointerException.
        dataType = data.type;
        targetMessageID = data.messageID;
        targetMemberID = data.memberID;
        targetMemberRole = data.memberRole;
        targetRoomName = data.roomName;
        localID = data.localID;
        text = data.text;
        location = data.location;
        // A null track leaves tune null; otherwise it is converted to a MediaItem.
        tune = Optional.fromNullable(data.tune).transform(MediaItem.fromTrack).orNull();
        attachment = data.attachment;
    }
}
