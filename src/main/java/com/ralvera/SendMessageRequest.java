/*
 * Sends a chat message and waits for the server's reply to it. The reply must be a message with a
 * chat history id and the same stanza id as the sent one. The reply's content is merged into the
 * sent message object itself, which is then returned as the result.
 */
package com.ralvera;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.slf4j.Logger;

/**
 * Sends a message and copies the amp, whisper and receipt elements
 * of the server reply onto it
 */
public class SendMessageRequest extends StanzaRequest<Message, Message> {
	private static final Logger log = Loggers.getLogger(SendMessageRequest.class, Markers.xmpp);
	private static final StanzaFilter isMessageWithChatHistoryID = new MessageWithChatHistoryIdFilter();

	private final Message message;

	public SendMessageRequest(Message message) {
		this.message = message;
	}

	@Override
	protected StanzaFilter getReplyFilter(Message stanza) {
		// A reply must pass both filters: it is a Message carrying a chat history id, and its
		// stanza id matches the sent stanza's.
		return new AndFilter(isMessageWithChatHistoryID, new StanzaIdFilter(stanza));
	}

	@Override
	protected Message getStanza(XMPPConnection connection) {
		// This mutates the caller's message on every run: its type is forced to chat and its
		// sender to the connected user.
		message.setType(Message.Type.chat);
		message.setFrom(connection.getUser());
		return message;
	}

	@Override
	protected Message handleResponse(Message sent, Stanza stanza) {
		log.debug("Got reply stanza: {}", stanza.toXML());

		// The cast holds because the reply filter accepts only Message stanzas.
		Message receipt = (Message)stanza;
		log.debug("Got sent message receipt with id {} and chat history id {}", message.getStanzaId(), ChatHistoryExtension.getChatHistoryId(receipt));
		return pimpMessageWithReceipt(sent, receipt);
	}

	/**
	 * Works on the given message in place and returns that same object, so callers holding the
	 * original see the changes.
	 */
	public static Message pimpMessageWithReceipt(Message message, Message receipt) {
		// Amp and whisper extensions the message already had are dropped here; the copies found on
		// the receipt are added below.
		message.removeExtension("amp", "http://jabber.org/protocol/amp");
		message.removeExtension("whisper", "jabber:info:unison");

		// The chat history id is taken from the receipt and overrides whatever the message
		// carried.
		ChatHistoryExtension.setChatHistoryId(message, ChatHistoryExtension.getChatHistoryId(receipt));
		message.addExtension(receipt.getExtension("amp", "http://jabber.org/protocol/amp"));
		message.addExtension(receipt.getExtension("whisper", "jabber:info:unison"));
		message.addExtension(receipt.getExtension("read", "urn:xmpp:receipts"));
		message.addExtension(receipt.getExtension("received", "urn:xmpp:receipts"));

		// The message's sender becomes the receipt's addressee, replacing the connected user set
		// before sending.
		message.setFrom(receipt.getTo());

		return message;
	}

	/**
	 * Stateless filter shared through one static instance; the private constructor keeps other
	 * code from creating more.
	 */
	final static class MessageWithChatHistoryIdFilter implements StanzaFilter {
		private MessageWithChatHistoryIdFilter() {
		}

		@Override
		public boolean accept(Stanza reply) {
			return (reply instanceof Message) && ChatHistoryExtension.getChatHistoryId((Message) reply) != null;
		}

		@Override
		public String toString() {
			return "MessageWithChatHistoryID";
		}
	}

}
