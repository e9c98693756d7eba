/*
 * Turns incoming XMPP chat messages into PersistentChatMessage records and builds outgoing
 * chat-state messages. convert reads the history ID, addresses, receipt status and each payload
 * extension in turn, and delegates text, attachments, media and transactions to static mappers.
 * The creation time comes from a delay stamp when one is present, otherwise from the injected
 * ServerClock, which is the only per-instance state.
 */
package com.ralvera;

import com.google.common.base.Preconditions;
import com.ralvera.core.struct.MessageDeliveryStatus;

import java.text.ParseException;

import javax.annotation.Nullable;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.amp.AMPExpireAtCondition;
import org.jivesoftware.smackx.amp.packet.AMPExtension;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.geoloc.packet.GeoLocation;
import org.jxmpp.util.XmppDateTime;

public final class MessageConverter {
    public static final ExtensionProvider extensionProvider = new ExtensionProvider();
    public static final ExtensionElement DEFAULT_EXTENSION = extensionProvider.get();

    private static final AttachmentsMapper attachmentsMapper = new AttachmentsMapper();
    private static final XhtmlTextExtractor textExtractor = new XhtmlTextExtractor();
    private static final MediaItemsMapper tunesMapper = new MediaItemsMapper();
    private static final TransactionsMapper transactionsMapper = new TransactionsMapper();

    private final ServerClock clock;

    public MessageConverter(ServerClock serverClock) {
        this.clock = Preconditions.checkNotNull(serverClock);
    }

    @SuppressWarnings("unchecked")
    private static <T extends ExtensionElement> T getExtension(Stanza packet, Class<T> type, String elementName, String namespace) {
        try {
            ExtensionElement extension = packet.getExtension(elementName, namespace);
            return extension == null ? null : type.cast(extension);
        } catch (ClassCastException cce) {
            return null;
        }
    }

    /**
     * Builds a chat-type message carrying only the chat state, plus a whisper marker when whisper
     * is true; sending is left to the caller.
     */
    public static Message buildChatStateMessage(String to, ChatState state, boolean whisper) {
        final Message message = new Message(to, Message.Type.chat);
        message.addExtension(new ChatStateExtension(state));

        if (whisper) {
            message.addExtension(new WhisperExtension());
        }

        return message;
    }

    public static ChatState chatStateFor(boolean isTyping) {
        return isTyping ? ChatState.composing : ChatState.paused;
    }

    public PersistentChatMessage convert(Message packet) {
        final PersistentChatMessage message = new PersistentChatMessage();


        // The ID comes from the chat-history extension, not the stanza ID, which is kept
        // separately as the XMPP ID.
        message.setID(FlakeId.fromString(ChatHistoryExtension.getChatHistoryId(packet)));
        message.setXmppID(packet.getStanzaId());

        message.setFrom(JidParser.parse(packet.getFrom()));
        message.setTo(JidParser.parse(packet.getTo()));

        // Extract status
        final MessageDeliveryStatus status = packet.hasExtension("received", "urn:xmpp:receipts") ? MessageDeliveryStatus.received :
                packet.hasExtension("read", "urn:xmpp:receipts") ? MessageDeliveryStatus.read : MessageDeliveryStatus.stored;

        // The received receipt is tested before read, so a stanza carrying both is stored as
        // received, and one carrying neither becomes stored.
        message.setStatus(status);

        // Extract extensions, by defined order
        message.setText(XhtmlTextExtractor.getXhtmlText(packet));
        message.setAttachments(AttachmentsMapper.fromStanza(packet));
        message.setTunes(MediaItemsMapper.getMediaItems(packet));
        message.setTransactions(TransactionsMapper.getTransactions(packet));
        final GeoLocation location = GeoLocation.from(packet);
        // A null result from GeoLocation.from is stored as a null location rather than being
        // converted.
        message.setLocation(location == null ? null : GeoLocation2.fromGeoLocation(location));

        @Nullable
        DelayExtension delay = getExtension(packet, DelayExtension.class, "delay", "urn:xmpp:delay");
        // The current urn:xmpp:delay element is tried first, and the legacy jabber:x:delay element
        // only as a fallback.
        if (delay == null) {
            delay = getExtension(packet, DelayExtension.class, "x", "jabber:x:delay");
        }

        if (delay == null) {
            // Without any delay stamp the message counts as created now, by server time rather
            // than the device clock.
            message.setCreated(Timestamp.ofMillis(clock.getServerTime()));
        } else {
            message.setCreated(Timestamp.ofDate(delay.stamp));
        }

        // Whisper is a plain presence flag: any element of the expected class sets it, whatever
        // its content.
        message.setWhisper(getExtension(packet, WhisperExtension.class, "whisper", "jabber:info:unison") != null);

        // A message that expires carries the time as an AMP expire-at rule (UTC).
        @Nullable
        final AMPExtension amp = getExtension(packet, AMPExtension.class, AMPExtension.ELEMENT, AMPExtension.NAMESPACE);
        if (amp != null) {
            // Each expire-at rule is applied in turn without a break, so when several parse, the
            // last one sets the expiry. Rules with other conditions are ignored.
            for (AMPExtension.Rule rule : amp.getRules()) {
                if (rule.getCondition() != null && AMPExpireAtCondition.NAME.equals(rule.getCondition().getName())) {
                    try {
                        message.setExpireAt(Timestamp.ofDate(XmppDateTime.parseDate(rule.getCondition().getValue())));
                    } catch (ParseException e) {
                        // a time that doesn't parse gives no expiry
                    }
                }
            }
        }

        @Nullable
        final UnisonCallRecord call = getExtension(packet, UnisonCallRecord.class, "call", "jabber:info:unison");
        // Call details are copied field by field into a new CallRecord2; without the call element
        // the call record stays unset.
        if (call != null) {
            final CallRecord2 callRecord = new CallRecord2();
            callRecord.setCallID(call.cid);
            callRecord.setFrom(call.from);
            callRecord.setTo(call.to);
            callRecord.setDisposition(call.disposition);
            callRecord.setDuration(call.duration);
            callRecord.setStartTime(call.startTime);

            message.setCallRecord(callRecord);
        }

        return message;
    }
}
