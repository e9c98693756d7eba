package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper=true)
@ToString(callSuper=true)
public class TContactEJWithAccount extends TContactEJ {
	
	/**
	 * The full account record travels alongside the contact fields under the "account" JSON key.
	 */
	@JsonProperty("account")
	private TAccountFull account; 

	/**
	 * The contact's last activity, which the server sends with the contact record.
	 */
	@JsonProperty("last_activity")
	private TLastActivity lastActivity;

}
