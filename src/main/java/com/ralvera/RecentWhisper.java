/*
 * Carries a partner account ID, the first and last PersistentChatMessage, a list of unread
 * messages, a call record and a collection of transactions, all mapped to JSON by Jackson. The
 * message properties are deserialized through the annotated setters, which flag each message as a
 * whisper before storing it. equals and hashCode compare all six fields.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.List;

public final class RecentWhisper {
	/**
	 * The message fields are public, so assigning them directly skips the whisper marking that the
	 * setters apply.
	 */
	@JsonProperty("partner_id") public AccountId partnerID;
	@JsonProperty("first_message") public PersistentChatMessage firstMessage;
	@JsonProperty("last_message")  public PersistentChatMessage lastMessage;
	@JsonProperty("unread_messages") public List<PersistentChatMessage> unreadMessages;

	@JsonProperty("call") private CallRecord2 callRecord;
	@JsonProperty("wallet") private Collection<Transaction2> transactions;

	/**
	 * Messages set via JSON or these setters are marked as whisper messages before they are stored;
	 * null is stored as is.
	 */
	@JsonProperty("unread_messages")
	public void setUnreadMessages(List<PersistentChatMessage> unreadMessages) {
		// The flag is set on the caller's own message objects, so any other holder of those
		// instances sees the change too. An empty list is stored with nothing to mark.
		if (unreadMessages != null) for (PersistentChatMessage message : unreadMessages) message.setWhisper(true);
		this.unreadMessages = unreadMessages;
	}

	@JsonProperty("first_message")
	public void setFirstMessage(PersistentChatMessage firstMessage) {
		if (firstMessage != null) firstMessage.setWhisper(true);
		this.firstMessage = firstMessage;
	}

	@JsonProperty("last_message")
	public void setLastMessage(PersistentChatMessage lastMessage) {
		if (lastMessage != null) lastMessage.setWhisper(true);
		this.lastMessage = lastMessage;
	}

	/**
	 * All six fields take part, including the private call record and transactions. Message
	 * equality is left to PersistentChatMessage.equals.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof RecentWhisper)) return false;
		RecentWhisper other = (RecentWhisper) o;
		if (partnerID == null ? other.partnerID != null : !partnerID.equals(other.partnerID)) return false;
		if (firstMessage == null ? other.firstMessage != null : !firstMessage.equals(other.firstMessage)) return false;
		if (lastMessage == null ? other.lastMessage != null : !lastMessage.equals(other.lastMessage)) return false;
		if (unreadMessages == null ? other.unreadMessages != null : !unreadMessages.equals(other.unreadMessages)) return false;
		if (callRecord == null ? other.callRecord != null : !callRecord.equals(other.callRecord)) return false;
		return transactions == null ? other.transactions == null : transactions.equals(other.transactions);
	}

	/**
	 * Hashes the same six fields as equals, so equal instances produce the same hash.
	 */
	@Override
	public int hashCode() {
		int result = 59 + (partnerID == null ? 0 : partnerID.hashCode());
		result = result * 59 + (firstMessage == null ? 0 : firstMessage.hashCode());
		result = result * 59 + (lastMessage == null ? 0 : lastMessage.hashCode());
		result = result * 59 + (unreadMessages == null ? 0 : unreadMessages.hashCode());
		result = result * 59 + (callRecord == null ? 0 : callRecord.hashCode());
		return result * 59 + (transactions == null ? 0 : transactions.hashCode());
	}

	@Override
	public String toString() {
		return "TRecentWhisper(partnerID=" + partnerID + ", firstMessage=" + firstMessage + ", lastMessage=" + lastMessage
				+ ", unreadMessages=" + unreadMessages + ", callRecord=" + callRecord + ", transactions=" + transactions + ")";
	}
}
