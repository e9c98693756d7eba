/*
 * Jackson-mapped summary of a chat with one partner, holding its latest message and the list of
 * unread messages.
 */
package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

import lombok.Data;
import com.ralvera.AccountId;

@Data
public class TRecentChat {

	@JsonProperty("partner_id") private AccountId partnerID;
	@JsonProperty("last_message") private TChatMessage lastMessage;
	@JsonProperty("unread_messages") private List<TChatMessage> unreadMessages;
	
}
