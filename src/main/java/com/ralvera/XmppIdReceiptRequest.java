/*
 * Receipt request whose extension is a ReceivedReceipt built from the given XMPP id. That id takes
 * part in equals and hashCode alongside the base fields.
 */
package com.ralvera;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode(callSuper = true)
public final class XmppIdReceiptRequest extends SendReceiptRequest {
	private final String xmppID;

	public XmppIdReceiptRequest(String toJID, FlakeId chatHistoryID, String xmppID, boolean whisper) {
		super(toJID, chatHistoryID, whisper);
		this.xmppID = xmppID;
	}

	@Override
	protected ReceiptExtension getReceiptExtension() {
		return new ReceivedReceipt(xmppID);
	}

}
