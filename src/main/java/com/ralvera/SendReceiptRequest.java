/*
 * Builds and sends one chat message acknowledging an earlier message. The message is addressed to
 * the given JID, tagged with the chat history id, and carries a receipt extension that the
 * subclass supplies. A whisper extension is added only when the whisper flag is set. No reply is
 * awaited.
 */
package com.ralvera;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

@Getter
@ToString
@EqualsAndHashCode
public abstract class SendReceiptRequest extends SingleStanzaRequest {
	private final String toJID;
	private final FlakeId chatHistoryID;
	private final boolean whisper;

	public SendReceiptRequest(String toJID, FlakeId chatHistoryID, boolean whisper) {
		this.toJID = toJID;
		this.chatHistoryID = chatHistoryID;
		this.whisper = whisper;
	}

	@Override
	protected Stanza getStanza(XMPPConnection connection) {
		Message message = new Message();
		message.setType(Message.Type.chat);
		message.setTo(toJID);
		message.setFrom(connection.getUser());
		ChatHistoryExtension.setChatHistoryId(message, chatHistoryID.toString());
		// The subclass decides which kind of receipt goes out.
		message.addExtension(getReceiptExtension());

		if ( whisper ) {
			message.addExtension(new WhisperExtension());
		}

		return message;
	}

	protected abstract ReceiptExtension getReceiptExtension();
}
