/*
 * Translates between the client's chat data and Smack XMPP message stanzas. Outbound, toPacket
 * layers XHTML body, attachment, sharing, delay and AMP extensions onto a Message, and
 * chatStatePacket builds typing-state messages. Inbound, fromPacket fills a TChatMessage from the
 * stanza and its extensions. The three sub-converters are shared statically, and the only instance
 * state is the server clock used when an incoming message has no delay stamp.
 */
package com.ralvera.client.chat.converters;

import org.jivesoftware.smackx.amp.packet.AMPExtension;
import com.ralvera.Timestamp;
import com.ralvera.FlakeId;
import com.ralvera.client.chat.impl.MessageData;
import com.ralvera.core.connection.ServerTimeSupplier;
import com.ralvera.core.connection.xmpp.smack.extension.amp.AMPDeliveryCondition;
import com.ralvera.ChatHistoryExtension;
import com.ralvera.DelayExtension;
import com.ralvera.core.connection.xmpp.smack.extension.unison.UnisonCallRecord;
import com.ralvera.core.connection.xmpp.smack.extension.unison.UnisonWhisper;
import com.ralvera.core.struct.TChatMessage;
import com.ralvera.JidParser;

import org.apache.commons.lang3.Validate;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;

public class ChatMessageConverter {

    private static final AttachmentsConverter attachmentsConverter = new AttachmentsConverter();
    private static final BodyConverter bodyConverter = new BodyConverter();
    private static final SharingConverter sharingConverter = new SharingConverter();

    private final ServerTimeSupplier serverTimeSupplier;

    public ChatMessageConverter(ServerTimeSupplier serverTimeSupplier) {
        // A null supplier is rejected here with NullPointerException, so fromPacket can call it
        // without checking.
        this.serverTimeSupplier = Validate.notNull(serverTimeSupplier);
    }

    public Message chatStatePacket(String toJID, ChatState chatState, boolean isWhisper) {

        // Chat states go out as chat-type messages, with the whisper marker added for whisper
        // conversations.
        Message message = new Message(toJID, Message.Type.chat);

        ChatStateExtension chatStateExt = new ChatStateExtension(chatState);

        message.addExtension(chatStateExt);

        if (isWhisper) {
            message.addExtension(new UnisonWhisper());
        }

        return message;
    }

    public Message toPacket(boolean whisper, String to, MessageData messageData) {

        Message message = new Message(to);

        message.addExtension(bodyConverter.toPacketExtension(messageData.getText()));
        message.addExtension(attachmentsConverter.toPacketExtension(messageData.getUploadedAttachments()));
        message.addExtension(sharingConverter.toPacketExtension(messageData.getTuneItems()));
        // The delay extension carries the message's own timestamp, which the receiving fromPacket
        // reads back as the creation time.
        message.addExtension(new DelayExtension(messageData.getTimestamp().toDate()));

        // Whisper messages get both the whisper marker and the whisper AMP rules; all other
        // messages get the plain rules.
        if (whisper) {
            message.addExtension(whisperAmpRequest());
            message.addExtension(new UnisonWhisper());
        } else {
            message.addExtension(ampRequest());
        }

        return message;

    }

    public TChatMessage fromPacket(Message messagePacket) {

        TChatMessage message = new TChatMessage();

        // The chat history ID comes from the packet itself and is parsed by FlakeId.fromString.
        message.setID(FlakeId.fromString(ChatHistoryExtension.getChatHistoryId(messagePacket)));

        message.setXmppID(messagePacket.getPacketID());
        message.setFrom(JidParser.parse(messagePacket.getFrom()));
        message.setTo(JidParser.parse(messagePacket.getTo()));
        // Every message parsed here is marked received.
        message.setStatus(TChatMessage.Status.received);
        message.setText(bodyConverter.fromPacketExtension(messagePacket));
        message.setAttachments(attachmentsConverter.fromPacketExtension(messagePacket));
        message.setTunes(sharingConverter.fromPacketExtension(messagePacket));

        // The urn:xmpp:delay element is tried first and the legacy jabber:x:delay element second;
        // if neither exists, the server clock supplies the creation time in milliseconds.
        DelayExtension delay = extractExtension(messagePacket, DelayExtension.class, "delay", "urn:xmpp:delay");
        if (delay == null) {
            delay = extractExtension(messagePacket, DelayExtension.class, "x", "jabber:x:delay");
        }

        if (delay == null) {
            message.setCreated(Timestamp.ofMillis(serverTimeSupplier.get()));
        } else {
            message.setCreated(Timestamp.ofDate(delay.stamp));
        }

        UnisonWhisper whisper = extractExtension(messagePacket, UnisonWhisper.class, "whisper", "jabber:info:unison");
        // Whisper status depends only on whether the element is present, not on its content.
        message.setWhisper(whisper != null);

        UnisonCallRecord unisonCallRecord = extractExtension(messagePacket, UnisonCallRecord.class, "call", "jabber:info:unison");
        // The call record is set only when the element exists; otherwise TChatMessage keeps its
        // default.
        if (unisonCallRecord != null) {
            message.setCallRecord(CallsConverter.fromExtension(unisonCallRecord));
        }

        return message;
    }

    public static ChatState typingChatState(boolean isTyping) {
        // true maps to composing and false to paused.
        return isTyping ? ChatState.composing : ChatState.paused;
    }

    private AMPExtension ampRequest() {

        AMPExtension amp = new AMPExtension();

        // Requests a notification for each of the none, stored and direct delivery conditions.
        amp.addRule(new AMPExtension.Rule(AMPExtension.Action.notify, new AMPDeliveryCondition(AMPDeliveryCondition.Value.none)));
        amp.addRule(new AMPExtension.Rule(AMPExtension.Action.notify, new AMPDeliveryCondition(AMPDeliveryCondition.Value.stored)));
        amp.addRule(new AMPExtension.Rule(AMPExtension.Action.notify, new AMPDeliveryCondition(AMPDeliveryCondition.Value.direct)));

        return amp;

    }

    private AMPExtension whisperAmpRequest() {

        AMPExtension amp = new AMPExtension();

        // whispers are dropped rather than stored offline
        amp.addRule(new AMPExtension.Rule(AMPExtension.Action.notify, new AMPDeliveryCondition(AMPDeliveryCondition.Value.none)));
        amp.addRule(new AMPExtension.Rule(AMPExtension.Action.drop, new AMPDeliveryCondition(AMPDeliveryCondition.Value.stored)));
        // Differs from ampRequest in its stored rule and its extra notify rule for gateway
        // delivery.
        amp.addRule(new AMPExtension.Rule(AMPExtension.Action.notify, new AMPDeliveryCondition(AMPDeliveryCondition.Value.gateway)));
        amp.addRule(new AMPExtension.Rule(AMPExtension.Action.notify, new AMPDeliveryCondition(AMPDeliveryCondition.Value.direct)));

        return amp;

    }

    private <T extends ExtensionElement> T extractExtension(Stanza packet, Class<T> extensionClass, String elementName, String xmlns) {

        T extension = null;

        try {
            ExtensionElement ext = packet.getExtension(elementName, xmlns);
            // Returns null when the element is absent, or when it belongs to another class,
            // because the ClassCastException from Class.cast is caught.
            extension = ext == null ? null : extensionClass.cast(ext);
        } catch (ClassCastException e) {
            // ignore
        }

        return extension;

    }

}
