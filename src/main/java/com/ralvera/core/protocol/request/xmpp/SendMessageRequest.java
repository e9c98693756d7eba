/*
 * Sends a chat message and waits up to 60 seconds for a reply stanza with the same packet id. It
 * then copies the reply's chat history id and its amp, whisper and read extensions onto the
 * original message, and returns that same object. A reply carrying an error counts as a failure
 * only when it has no chat history id.
 */
package com.ralvera.core.protocol.request.xmpp;

import com.ralvera.core.connection.XmppConnection;

import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import com.ralvera.ChatHistoryExtension;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;

@lombok.RequiredArgsConstructor
public class SendMessageRequest implements XmppConnection.Request<Message> {

    private final org.jivesoftware.smack.packet.Message message;

    @Override
    public org.jivesoftware.smack.packet.Message execute(XMPPConnection backend) throws XMPPException, SmackException {
        // Changes the caller's message in place: the type is forced to chat and the sender is set
        // to the connection's user.
        message.setType(org.jivesoftware.smack.packet.Message.Type.chat);
        message.setFrom(backend.getUser());

        // Registered before sending so the reply cannot be missed. The catch cancels it if the
        // send fails, because the cancel after nextResult is never reached in that case.
        PacketCollector responseCollector = backend.createPacketCollector(new PacketIDFilter(message.getPacketID()));
        try {
            backend.sendStanza(message);
        } catch (SmackException e) {
            responseCollector.cancel();
            throw e;
        }
        org.jivesoftware.smack.packet.Message response = (org.jivesoftware.smack.packet.Message)
                responseCollector.nextResult(TimeUnit.SECONDS.toMillis(60L));
        responseCollector.cancel();

        if (response == null) {
            // A timeout is raised as NoResponseException, built from the connection and the
            // collector.
            throw SmackException.NoResponseException.newWith(backend, responseCollector);
        }

        XMPPError error = response.getError();
        String chatHistoryId = ChatHistoryExtension.getChatHistoryId(response);
        // An error that comes with a chat history id still counts as sent and falls through to the
        // merge below.
        if (error != null && chatHistoryId == null) {
            // Without chatHistoryId we treat it like error
            throw new XMPPException.XMPPErrorException("Got xmpp error!", error);
        }

        // The local amp and whisper extensions are removed first, so the reply's versions replace
        // them instead of sitting beside them.
        message.removeExtension(message.getExtension("amp", "http://jabber.org/protocol/amp"));
        message.removeExtension(message.getExtension("whisper", "jabber:info:unison"));

        // Stores the chat history id from the reply on the returned message.
        ChatHistoryExtension.setChatHistoryId(message, ChatHistoryExtension.getChatHistoryId(response));
        message.addExtension(response.getExtension("amp", "http://jabber.org/protocol/amp"));
        message.addExtension(response.getExtension("whisper", "jabber:info:unison"));
        message.addExtension(response.getExtension("read", "urn:xmpp:receipts"));

        return message;
    }

}
