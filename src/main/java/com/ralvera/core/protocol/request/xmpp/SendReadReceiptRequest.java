/*
 * Builds and sends a chat message telling toJID that a message was read. It carries the chat
 * history id, a read receipt naming the read message's XMPP id and, for whispers, a whisper
 * marker. Lombok equality covers all four fields, so two requests for the same receipt compare
 * equal.
 */
package com.ralvera.core.protocol.request.xmpp;

import com.ralvera.core.connection.XmppConnection;
import com.ralvera.core.connection.xmpp.smack.extension.receipts.ReadReceipt;
import com.ralvera.core.connection.xmpp.smack.extension.unison.UnisonWhisper;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import com.ralvera.ChatHistoryExtension;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import com.ralvera.FlakeId;
import com.ralvera.GeneralUtils;

@lombok.Getter
@lombok.EqualsAndHashCode
@lombok.RequiredArgsConstructor
public class SendReadReceiptRequest implements XmppConnection.Request<Void> {

    private final String toJID;

    private final FlakeId chatHistoryID;

    private final String xmppID;

    private final boolean whisper;

    @Override
    public Void execute(XMPPConnection backend) throws XMPPException, SmackException {
        Message message = new Message();
        message.setType(Message.Type.chat);
        message.setTo(toJID);
        // chatHistoryID must be non-null, because its string form is written into the chat history
        // extension.
        ChatHistoryExtension.setChatHistoryId(message, chatHistoryID.toString());

        ReadReceipt read = new ReadReceipt(xmppID);

        message.addExtension(read);
        if (whisper) {
            // Marks the receipt as belonging to a whisper, and receipts for ordinary chats carry
            // no such extension.
            message.addExtension(new UnisonWhisper());
        }

        // Fire and forget, no response is awaited

        backend.sendStanza(message);

        return GeneralUtils.nullVoid;
    }

}
