/*
 * Maps server event names to types and result classes. Each Type pairs an entity and action string
 * with the BaseEvent subclass for that event, or has neither. forEntityAndAction finds a type from
 * the two strings. eventFilter and typeExtractor together build a Guava predicate that picks the
 * events of one type out of a stream.
 */
package com.ralvera.core.connection;

import com.google.common.base.Predicates;
import com.ralvera.AccountAddedEvent;
import com.ralvera.AccountConfirmedEvent;
import com.ralvera.AccountRemovedEvent;
import com.ralvera.AccountUpdatedEvent;
import com.ralvera.ArgumentChecks;
import com.ralvera.BaseEvent;
import com.ralvera.ContactUpdatedEvent;
import com.ralvera.ContentModifyMessage;
import com.ralvera.RoomCreatedEvent;
import com.ralvera.RoomEventAddedEvent;
import com.ralvera.RoomJoinedEvent;
import com.ralvera.RoomMessageAddedEvent;
import com.ralvera.RoomMessageReadAllEvent;
import com.ralvera.RoomMessageReceivedAllEvent;
import com.ralvera.RoomMessageReceiptsEvent;
import com.ralvera.RoomMessagesWipedEvent;
import com.ralvera.RoomTypingEvent;
import com.ralvera.ServerConfigChangedEvent;
import com.ralvera.SessionAcceptMessage;
import com.ralvera.SessionInfoMessage;
import com.ralvera.SessionInitiateMessage;
import com.ralvera.SessionTerminateMessage;
import com.ralvera.StringUtils2;
import com.ralvera.TransportInfoMessage;
import com.ralvera.WhisperRemovedEvent;
import com.ralvera.YoutubeSignatureChangedEvent;
import com.ralvera.core.protocol.event.room.RoomUpdatedEvent;
import com.ralvera.core.protocol.sapog.request.SignallingRequest;

import javax.annotation.Nonnull;
import com.google.common.base.Function;
import com.google.common.base.Predicate;

public interface Event {

  static enum Type {

    // Account related
    AccountAdded("account", "added", AccountAddedEvent.class),
    AccountUpdated("account", "updated", AccountUpdatedEvent.class),
    AccountRemoved("account", "removed", AccountRemovedEvent.class),
    AccountConfirmed("account", "confirmed", AccountConfirmedEvent.class),

    // Contact related
    ContactUpdated("contact", "updated", ContactUpdatedEvent.class),

    // Whisper related
    WhisperRemoved("whisper", "removed", WhisperRemovedEvent.class),

    // Youtube related
    YoutubeSignatureChanged("youtube", "changed", YoutubeSignatureChangedEvent.class),

    // Config related
    ServerConfigChanged("config", "changed", ServerConfigChangedEvent.class),

    // Events without entity and action
    UserAccountReceived, UserJoined, Message, MessageReceipt, NotificationMessageReceipt,
    /**
     * These use the no-argument constructor, so their entity and action are empty and their event
     * class is null.
     */
    Presence, LastActivity, Subscription, RosterEvent, ChatStateEvent, TypingEvent,

    // Call
    SessionInitiate("call", SignallingRequest.SessionInitiate.getType(), SessionInitiateMessage.class),
    SessionAccept("call", SignallingRequest.SessionAccept.getType(), SessionAcceptMessage.class),
    SessionTerminate("call", SignallingRequest.SessionTerminate.getType(), SessionTerminateMessage.class),
    SessionInfo("call", SignallingRequest.SessionInfo.getType(), SessionInfoMessage.class),
    TransportInfo("call", SignallingRequest.TransportInfo.getType(), TransportInfoMessage.class),
    ContentModify("call", SignallingRequest.ContentModify.getType(), ContentModifyMessage.class),

    // Room
    RoomCreated("room", "created", RoomCreatedEvent.class),
    RoomJoined("room", "joined", RoomJoinedEvent.class),
    RoomUpdated("room", "updated", RoomUpdatedEvent.class),
    RoomTyping("room", "typing", RoomTypingEvent.class),

    // Room message and room event
    RoomMessageAdded("room_message", "added", RoomMessageAddedEvent.class),
    RoomEventAdded("room_event", "added", RoomEventAddedEvent.class),
    RoomMessageReceivedAll("room_event", "message_received_all", RoomMessageReceivedAllEvent.class),
    RoomMessageReadAll("room_event", "message_read_all", RoomMessageReadAllEvent.class),
    RoomMessagesWiped("room_message", "conversation_wiped", RoomMessagesWipedEvent.class),
    RoomMessageReceipts("room_message", "receipts", RoomMessageReceiptsEvent.class),
    ;

    private final String entity;
    private final String action;
    private final Class<? extends BaseEvent> eventClass;

    private Type() {
      entity = ""; action = ""; eventClass = null;
    }

    private Type(String entity, String action, Class<? extends BaseEvent> eventClass) {
      this.entity = ArgumentChecks.notBlank(entity);
      this.action = ArgumentChecks.notBlank(action);
      this.eventClass = ArgumentChecks.notNull(eventClass);
    }
    
    /**
     * Scans values() in declaration order and returns the first type whose entity and action both
     * equal the inputs, or null if none does. For "room_event" and "message_read_all" it returns
     * RoomMessageReadAll. The no-argument types never match, because blank input is rejected
     * before the scan.
     */
    public static Type forEntityAndAction(String entity, String action) {
      ArgumentChecks.isTrue(StringUtils2.isNotBlank(entity) && StringUtils2.isNotBlank(action), "entity and action should be not blank string");
      
      for (Type type : values()) {
        if (StringUtils2.equals(entity, type.getEntityName()) && StringUtils2.equals(action, type.getActionName())) {
          return type;
        }
      }

      return null;
    }

    /**
     * The predicate holds when typeExtractor gives this type for an event, so
     * RoomJoined.eventFilter() accepts only events whose getType() is RoomJoined.
     */
    public final Predicate<Event> eventFilter() {
      return Predicates.compose(Predicates.equalTo(this), typeExtractor);
    }
    
    public final String getActionName() {
      return action;
    }

    public final String getEntityName() {
      return entity;
    }

    /**
     * Null for the constants without entity and action.
     */
    public final Class<? extends BaseEvent> getEventClass() {
      return eventClass;
    }

    @Override
    public final String toString() {
      // Adds the names to the constant's name, for example RoomJoined (entity = 'room', action =
      // 'joined' ).
      return super.toString() + " (entity = '" + entity + "', action = '" + action + "' )";
    }
  }

  /**
   * A shared function that holds no state; as an interface field it is implicitly public, static
   * and final.
   */
  static final Function<Event, Type> typeExtractor = new Function<Event, Type>() {
    @Override
    public Type apply(@Nonnull Event event) {
      return event.getType();
    }
  };

  /**
   * The value that eventFilter and typeExtractor compare against.
   */
  Type getType();
}
