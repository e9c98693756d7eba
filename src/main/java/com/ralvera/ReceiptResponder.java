/*
 * Answers delivery receipt requests. attach registers one instance as both filter and synchronous
 * listener on a connection. accept selects messages that carry a receipt request element.
 * processPacket then sends back a message to the sender's bare JID, with a received receipt naming
 * the original stanza id. The reply copies the sender's whisper extension when present, as well as
 * its chat history id. With no connection, the receipt is dropped and only logged at debug level.
 */
package com.ralvera;

import org.slf4j.LoggerFactory;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public final class ReceiptResponder implements StanzaListener, StanzaFilter {
    private final XMPPConnection connection;
    
    private ReceiptResponder(XMPPConnection connection) 
    {
        this.connection = connection;
    }


    public static ReceiptResponder attach(XMPPConnection theConnection)
    {
        ReceiptResponder responder = new ReceiptResponder(theConnection);
        // Because the same object is the filter, processPacket only ever sees stanzas that accept
        // passed, so the cast to Message holds.
        responder.connection.addSyncStanzaListener(responder, responder);
        return responder;
    }


    @Override
    public final boolean accept(Stanza packet) 
    {
        return 
               (packet instanceof Message) 
            && packet.hasExtension("request", "urn:xmpp:receipts");
    }


    @Override
    public final void processPacket(Stanza packet) 
    {
        Message message = (Message)packet;
        
        // The reply keeps the request's message type and goes to the bare JID, so it is not bound
        // to the sender's resource.
        Message responseMessage = new Message(JidUtils.toBare(message.getFrom()), message.getType());

        ExtensionElement whisperExt = packet.getExtension("whisper", "jabber:info:unison");
        if (whisperExt != null) {
            responseMessage.addExtension(whisperExt);
        }
        
        ChatHistoryExtension.setChatHistoryId(responseMessage, ChatHistoryExtension.getChatHistoryId(message));

        
        ReceivedReceipt deliveryReceipt = new ReceivedReceipt(message.getStanzaId());
        responseMessage.addExtension(deliveryReceipt);
        try {
            connection.sendStanza(responseMessage);
        } catch (SmackException.NotConnectedException e) {
            // no connection: the sender gets no receipt for this message
            LoggerFactory.getLogger(ReceiptResponder.class).debug("receipt not sent, not connected", e);
        }
        
    }


}
