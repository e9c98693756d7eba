/*
 * Turns incoming Smack stanzas into application events and hands them to the EventDispatcher.
 * processPacket logs any stanza that carries an error and otherwise routes it by stanza class.
 * Presences become presence or subscription events, and roster pushes and last-activity replies
 * are wrapped directly. Messages go through processMessage, which matches them against a fixed
 * order of extensions and then checks every message for chat-state notifications. All extension
 * lookups go through getExtension, which returns null instead of throwing when the element is
 * absent or of another class.
 */
package com.ralvera.core.connection.xmpp;

import com.google.common.collect.Sets;
import com.ralvera.core.connection.Event;
import com.ralvera.core.connection.EventDispatcher;
import com.ralvera.core.connection.xmpp.smack.extension.amp.AMPDeliveryCondition;
import com.ralvera.core.connection.xmpp.smack.extension.receipts.ReceiptExtension;
import com.ralvera.core.protocol.event.xmpp.ChatStateEvent;
import com.ralvera.core.protocol.event.xmpp.LastActivityEvent;
import com.ralvera.core.protocol.event.xmpp.MessageEvent;
import com.ralvera.core.protocol.event.xmpp.MessageReceiptEvent;
import com.ralvera.core.protocol.event.xmpp.PresenceEvent;
import com.ralvera.core.protocol.event.xmpp.RosterPushEvent;
import com.ralvera.core.protocol.event.xmpp.SubscriptionEvent;
import com.ralvera.core.struct.TChatMessage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.ralvera.ChatHistoryExtension;
import com.ralvera.FlakeId;
import org.jivesoftware.smackx.amp.packet.AMPExtension;

public class SmackXmppConnectionEventListener implements StanzaListener {

    private static final Logger log = LoggerFactory.getLogger(SmackXmppConnectionEventListener.class);
    /**
     * Only these two types count as presence updates; processPresence treats every other presence
     * type as a subscription stanza.
     */
    private static final Set<Presence.Type> presenceEventPresenceTypes = Sets.newHashSet(Presence.Type.available, Presence.Type.unavailable);
    private final EventDispatcher eventDispatcher;

    public SmackXmppConnectionEventListener(EventDispatcher eventDispatcher) {
        this.eventDispatcher = Validate.notNull(eventDispatcher);
    }

    @Override
    public void processPacket(Stanza packet) {
        // The error check comes first, so a stanza with an error element is only logged and never
        // dispatched, whatever its class.
        final boolean hasError = packet.getError() != null;
        if (hasError) {
            log.error("Got error!!!: {}", packet.toXML());
        }
        else if (packet instanceof Presence) {
            processPresence((Presence) packet);
        }
        else if (packet instanceof Message) {
            processMessage((Message) packet);
        }
        else if (packet instanceof RosterPacket) {
            eventDispatcher.dispatch(Collections.singleton(
                    new RosterPushEvent((RosterPacket) packet))
            );
        }
        else if (packet instanceof LastActivity) {
            eventDispatcher.dispatch(Collections.singleton(
                    new LastActivityEvent((LastActivity) packet))
            );
        }
        else if (log.isDebugEnabled()) {
            log.debug("Unhandled incoming packet: {}", packet.toXML());
        }
    }

    private void processPresence(Presence presence) {
        // For example, an available or unavailable presence yields a PresenceEvent, while a
        // subscribe or unsubscribed presence yields a SubscriptionEvent.
        if (presenceEventPresenceTypes.contains(presence.getType())) {
            eventDispatcher.dispatch(Collections.singleton(
                    new PresenceEvent(presence))
            );
        }
        else {
            eventDispatcher.dispatch(Collections.singleton(
                    new SubscriptionEvent(presence))
            );
        }
    }

    private void processMessage(Message message) {
        // The branches are exclusive and tried in this order, so a message carrying both an xhtml
        // body and a read receipt produces only a MessageEvent. A message that matches none of
        // them produces nothing here, though it still reaches processChatStates.
        if (containsExtension(message, "html", "http://jabber.org/protocol/xhtml-im")) {
            eventDispatcher.dispatch(Collections.singleton(
                    new MessageEvent(message))
            );
        }
        else if (containsExtension(message, "attachments", "jabber:info:unison")) {
            eventDispatcher.dispatch(Collections.singleton(
                    new MessageEvent(message))
            );
        }
        else if (containsExtension(message, "tune", "jabber:info:unison")) {
            eventDispatcher.dispatch(Collections.singleton(
                    new MessageEvent(message))
            );
        }
        else if (containsExtension(message, "call", "jabber:info:unison")) {
            eventDispatcher.dispatch(Collections.singleton(
                    new MessageEvent(message))
            );
        }
        else if (containsExtension(message, "amp", "http://jabber.org/protocol/amp")) {
            processAmpReceipt(message);
        }
        else if (containsExtension(message, "read", "urn:xmpp:receipts")) {
            processReceipt(message, "read", TChatMessage.Status.read);
        }
        else if (containsExtension(message, "received", "urn:xmpp:receipts")) {
            processReceipt(message, "received", TChatMessage.Status.received);
        }

        // This runs after whichever branch matched, so a chat message with an xhtml body and a
        // composing state yields both a MessageEvent and a ChatStateEvent.
        processChatStates(message);
    }

    /**
     * elementName selects which receipt element is read, and statusForReceipt is copied onto the
     * event unchanged. The chat-history id is parsed into a FlakeId, and the whisper flag records
     * whether the unison whisper element is present.
     */
    private void processReceipt(Message message, String elementName, TChatMessage.Status statusForReceipt) {
        final ReceiptExtension receipt = getExtension(message, elementName, "urn:xmpp:receipts", ReceiptExtension.class);
        eventDispatcher.dispatch(Collections.singleton(
                new MessageReceiptEvent(
                        message.getFrom(),
                        receipt.getId(),
                        FlakeId.fromString(ChatHistoryExtension.getChatHistoryId(message)),
                        statusForReceipt,
                        containsExtension(message, "whisper", "jabber:info:unison")
                )
        ));
    }

    private void processChatStates(Message message) {
        // Each state element found adds its own event, so one message can dispatch more than one
        // ChatStateEvent. Messages whose type is not chat never produce any.
        for (ChatState chatState : ChatState.values()) {
            if (message.getType() == Message.Type.chat &&
                    containsExtension(message, chatState.toString(), "http://jabber.org/protocol/chatstates")) {
                boolean whisper = containsExtension(message, "whisper", "jabber:info:unison");
                final ChatStateEvent event = ChatStateEvent.of(message.getFrom(), chatState, whisper);

                eventDispatcher.dispatch(Collections.singleton(event));
            }
        }
    }

    private void processAmpReceipt(Message message) {
        final AMPExtension ampExtension = getExtension(message, "amp", "http://jabber.org/protocol/amp", AMPExtension.class);
        // The list is sized to the rule count because at most one event is built per rule.
        List<Event> events = new ArrayList<Event>(ampExtension.getRulesCount());

        // One builder is shared across all rules: sender, stanza id, history id and whisper are
        // set once, and only the status changes before each build.
        MessageReceiptEvent.Builder builder = MessageReceiptEvent.builder();
        builder.setFromJID(ampExtension.getFrom());
        builder.setXmppID(message.getStanzaId());
        builder.setID(FlakeId.fromString(ChatHistoryExtension.getChatHistoryId(message)));
        builder.setWhisper(containsExtension(message, "whisper", "jabber:info:unison"));

        // For example, rules deliver=direct and deliver=stored give two events with statuses
        // received and stored. Rules with other conditions add nothing, and with no deliver rule
        // an empty list is dispatched.
        for (AMPExtension.Rule rule : ampExtension.getRules()) {
            // The condition name decides; Smack's provider parses the deliver condition into its own
            // class, so its value is read by name.
            if (rule.getCondition().getName().equals("deliver")) {
                // Enum valueOf throws IllegalArgumentException when the condition value is not the
                // name of an AMPDeliveryCondition.Value constant.
                builder.setStatus(toStatus(AMPDeliveryCondition.Value.valueOf(rule.getCondition().getValue())));
                events.add(builder.build());
            }
        }

        // All receipts from one AMP message go out in a single dispatch call rather than one call
        // per rule.
        eventDispatcher.dispatch(events);
    }

    /**
     * Maps AMP delivery outcomes onto chat statuses: direct delivery counts as received, gateway
     * and stored both count as stored, none counts as failed, and any other constant gives
     * unknown.
     */
    private static TChatMessage.Status toStatus(AMPDeliveryCondition.Value value) {
        final TChatMessage.Status status;
        switch (value) {
            case direct:
                status = TChatMessage.Status.received;
                break;
            case gateway:
            case stored:
                status = TChatMessage.Status.stored;
                break;
            case none:
                status = TChatMessage.Status.failed;
                break;
            default:
                status = TChatMessage.Status.unknown;
        }
        return status;
    }

    private static boolean containsExtension(Stanza packet, String elementName, String xmlns) {
        // With ExtensionElement as the class, the cast never fails, so this is a plain presence
        // test on element name and namespace.
        return getExtension(packet, elementName, xmlns, ExtensionElement.class) != null;
    }

    /**
     * Looks up the element by name and namespace and casts it to extClass. An absent element and
     * one of a different class both give null, so callers must check for null. The final unchecked
     * cast to T is sound because the value has already passed extClass.cast.
     */
    @SuppressWarnings("unchecked")
    private static <T extends ExtensionElement> T getExtension(Stanza packet, String elementName, String xmlns, Class<T> extClass) {
        ExtensionElement extension = null;

        try {
            extension = extClass.cast(packet.getExtension(elementName, xmlns));
        }
        catch (ClassCastException e) {
        }

        return (T) extension;
    }
}
