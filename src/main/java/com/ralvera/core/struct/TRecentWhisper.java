package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

import lombok.Data;
import com.ralvera.AccountId;

/**
 * Like the chat summary, but also carries the first message and a call record for the partner.
 */
@Data
public class TRecentWhisper {

	@JsonProperty("partner_id") private AccountId partnerID;
	@JsonProperty("first_message") private TWhisperMessage firstMessage; 
	@JsonProperty("last_message") private TWhisperMessage lastMessage;
	@JsonProperty("unread_messages") private List<TWhisperMessage> unreadMessages;
	@JsonProperty("call") private TCallRecord callRecord;
}
