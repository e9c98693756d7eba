/*
 * Jackson-mapped summary of a whisper with one partner, holding its first and latest messages, the
 * unread messages and a call record.
 */
package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

import lombok.Data;
import com.ralvera.AccountId;

@Data
public class TRecentWhisper {

	@JsonProperty("partner_id") private AccountId partnerID;
	@JsonProperty("first_message") private TChatMessage firstMessage; 
	@JsonProperty("last_message") private TChatMessage lastMessage;
	@JsonProperty("unread_messages") private List<TChatMessage> unreadMessages;
	/**
	 * Filled from the JSON key "call".
	 */
	@JsonProperty("call") private TCallRecord callRecord;
}
