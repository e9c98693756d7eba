/*
 * Turns incoming Smack stanzas into events on an EventPoster. processPacket sorts by kind: error
 * stanzas are only logged, presences become presence or subscription events, and chat and
 * groupchat messages go through handleChatMessage. Messages of other types are tried as delivery
 * receipts, and last-activity IQs become events. handleChatMessage posts a message event for rich
 * content or else tries receipts, then adds chat-state events. Extensions are looked up by element
 * name and namespace through getExtension.
 */
package com.ralvera;

import com.google.common.collect.Iterables;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import org.jivesoftware.smackx.amp.packet.AMPExtension;
import com.google.common.collect.ImmutableList;
import com.ralvera.core.struct.MessageDeliveryStatus;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StanzaDispatcher implements StanzaListener {
    private static final Logger log = LoggerFactory.getLogger(StanzaDispatcher.class);
    /**
     * Only these two presence types count as presence changes; processPacket treats every other
     * type as subscription traffic.
     */
    private static final Set<Presence.Type> availableTypes = ImmutableSet.of(Presence.Type.available, Presence.Type.unavailable);

    /**
     * Matches an x element in the MUC namespace; presences carrying one are logged and not posted.
     */
    private static final Predicate<ExtensionElement> mucExtensionFilter = new Predicate<ExtensionElement>() {
        @Override
        public boolean apply(@Nonnull ExtensionElement el) {
            return StringUtils2.equalsText(el.getElementName(), "x") && StringUtils2.matchesText(el.getNamespace(), "http://jabber.org/protocol/muc");
        }
    };

    private final EventPoster eventBus;

    public StanzaDispatcher(EventPoster eventBus) {
        this.eventBus = Checks.notNull(eventBus);
    }

    /**
     * Casting an absent extension yields null, and a present extension of another type is caught
     * and also gives null, so callers see a single null case.
     */
    private static <T extends ExtensionElement> T getExtension(Stanza stanza, String elName, String ns, Class<T> clazz) {
        try {
            return clazz.cast(stanza.getExtension(elName, ns));
        } catch (ClassCastException ignored) {
            return null;
        }
    }

    /**
     * The rich-content checks form one chain, so a message posts at most one MessageEvent, and
     * receipts are looked at only when none of html, attachments, tune, call or wallet is present.
     */
    private void handleChatMessage(Message chatMessage) {
        if (hasExtension(chatMessage, "html", "http://jabber.org/protocol/xhtml-im")) {
            eventBus.post(new MessageEvent(chatMessage));
        } else if (hasExtension(chatMessage, "attachments", "jabber:info:unison")) {
            eventBus.post(new MessageEvent(chatMessage));
        } else if (hasExtension(chatMessage, "tune", "jabber:info:unison")) {
            eventBus.post(new MessageEvent(chatMessage));
        } else if (hasExtension(chatMessage, "call", "jabber:info:unison")) {
            eventBus.post(new MessageEvent(chatMessage));
        } else if (hasExtension(chatMessage, "wallet", "jabber:info:unison")) {
            eventBus.post(new MessageEvent(chatMessage));
        } else if (handleReceiptMessage(chatMessage)) {
            log.debug("Found receipt in chat message");
        }

        for (ChatState state : ChatState.values()) {
            // Chat states are reported only for type chat, so groupchat messages never produce
            // them; each state element present posts its own event, with the whisper flag taken
            // from the message.
            if (chatMessage.getType() == Message.Type.chat
                    && hasExtension(chatMessage, state.toString(), "http://jabber.org/protocol/chatstates")) {
                eventBus.postAll(Collections.singleton(ChatStateEvent.of(chatMessage.getFrom(), state,
                        hasExtension(chatMessage, "whisper", "jabber:info:unison")
                )));
            }
        }
    }

    private void dispatchReceipt(Message msg, String element, MessageDeliveryStatus status) {
        // receipt.id is the id carried in the receipt element, while the event's FlakeId comes
        // from the chat history extension.
        final ReceiptExtension receipt = getExtension(msg, element, "urn:xmpp:receipts", ReceiptExtension.class);
        eventBus.post(new MessageReceiptEvent(
                msg.getFrom(), receipt.id,
                FlakeId.fromString(ChatHistoryExtension.getChatHistoryId(msg)),
                status,
                hasExtension(msg, "whisper", "jabber:info:unison"),
                msg
        ));
    }

    private static boolean hasExtension(Stanza msg, String element, String namespace) {
        return getExtension(msg, element, namespace, ExtensionElement.class) != null;
    }

    /**
     * Returns true when the message carried a receipt of some kind. It checks AMP first, then
     * read, then received, so a message with both read and received reports only read.
     */
    private boolean handleReceiptMessage(Message msg) {
        if (hasExtension(msg, "amp", "http://jabber.org/protocol/amp")) {
            final AMPExtension amp = getExtension(msg, "amp", "http://jabber.org/protocol/amp", AMPExtension.class);

            final ImmutableList.Builder<MessageReceiptEvent> b = ImmutableList.builder();
            // One builder carries the fields shared by every rule; only the status is set per rule
            // before each build.
            final MessageReceiptEvent.Builder eb = MessageReceiptEvent.builder();
            // The sender comes from the AMP block's from attribute rather than the message's, and
            // the xmpp id is the message's stanza id.
            eb.fromJID(amp.getFrom())
                    .xmppID(msg.getStanzaId())
                    .ID(FlakeId.fromString(ChatHistoryExtension.getChatHistoryId(msg)))
                    .whisper(hasExtension(msg, "whisper", "jabber:info:unison"))
                    .origin(msg);

            // Rules whose condition is not a delivery condition are skipped, so an AMP block with
            // no such rule posts an empty list and still returns true. The conditions are what
            // Smack's AMP provider parses (name "deliver", value direct/forward/gateway/none/stored).
            for (final AMPExtension.Rule rule : amp.getRules()) {
                final AMPExtension.Condition condition = rule.getCondition();
                if (condition != null && "deliver".equals(condition.getName())) {
                    // Map the AMP delivery condition to a delivery status: direct and gateway are
                    // reported as stored, the same as stored itself; none means it failed.
                    final String value = condition.getValue();
                    final MessageDeliveryStatus status;
                    if ("direct".equals(value) || "gateway".equals(value) || "stored".equals(value)) {
                        status = MessageDeliveryStatus.stored;
                    } else if ("none".equals(value)) {
                        status = MessageDeliveryStatus.failed;
                    } else {
                        status = MessageDeliveryStatus.unknown;
                    }
                    eb.status(status);

                    b.add(eb.build());
                }
            }

            final ImmutableList<MessageReceiptEvent> list = b.build();
            log.debug("Dispatching AMP receipt events: {}", list);
            eventBus.postAll(list);
            return true;
        } else if (hasExtension(msg, "read", "urn:xmpp:receipts")) {
            dispatchReceipt(msg, "read", MessageDeliveryStatus.read);
            return true;
        } else if (hasExtension(msg, "received", "urn:xmpp:receipts")) {
            dispatchReceipt(msg, "received", MessageDeliveryStatus.received);
            return true;
        }
        return false;
    }

    @Override
    public void processPacket(Stanza packet) {
        // Any stanza carrying an error is logged and dropped, whatever its kind.
        if (packet.getError() != null) {
            log.error("Got error!!!: {}", packet.toXML());
        } else if (packet instanceof Presence) {
            Presence presence = (Presence) packet;
            if (Iterables.any(presence.getExtensions(), mucExtensionFilter)) {
                log.error("Got muc presence! {}", presence);
            } else if (availableTypes.contains(presence.getType())) {
                eventBus.postSynchronously(new PresenceEvent(presence));
            } else {
                // Any other presence type, such as subscribe or unsubscribed, is posted as a
                // subscription event.
                eventBus.postSynchronously(new SubscriptionEvent(presence));
            }
        } else if (packet instanceof Message) {
            Message msg = (Message) packet;

            Message.Type type = msg.getType();
            if (type == Message.Type.chat) {
                handleChatMessage(msg);
            } else if (type == Message.Type.groupchat) {
                handleChatMessage(msg);
            } else if (!handleReceiptMessage(msg)) {
                log.error("Don't know how to process message of type {}. XML: {}", type, msg.toXML());
            }
        } else if (packet instanceof LastActivity) {
            // A LastActivity IQ is posted; any other stanza kind falls through every branch and is
            // ignored without logging.
            eventBus.postSynchronously(new LastActivityEvent((LastActivity) packet));
        }
    }
}
