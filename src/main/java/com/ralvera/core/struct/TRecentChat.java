package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.type.UAccountID;

import java.util.List;

import lombok.Data;

/**
 * Lombok data holder for one conversation partner's latest message and any unread messages.
 */
@Data
public class TRecentChat {

	@JsonProperty("partner_id") private UAccountID partnerID;
	@JsonProperty("last_message") private TChatMessage lastMessage;
	@JsonProperty("unread_messages") private List<TChatMessage> unreadMessages;
	
}
