/*
 * Matches the received-receipt request except that its extension is a ReadReceipt built from the
 * XMPP id. That id also counts in equals and hashCode.
 */
package com.ralvera;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode(callSuper = true)
public final class XmppIdReceiptRequestAlt extends SendReceiptRequest {
	private final String xmppID;

	public XmppIdReceiptRequestAlt(String toJID, FlakeId chatHistoryID, String xmppID, boolean whisper) {
		super(toJID, chatHistoryID, whisper);
		this.xmppID = xmppID;
	}

	@Override
	protected ReceiptExtension getReceiptExtension() {
		return new ReadReceipt(xmppID);
	}

}
