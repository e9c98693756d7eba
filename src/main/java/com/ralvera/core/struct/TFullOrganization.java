package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralvera.core.type.UAccountID;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper=true)
public class TFullOrganization extends TOrganization {
	
	/**
	 * Stays null until it is set or deserialized; it gets no empty default.
	 */
	@JsonProperty("admins")
	private List<UAccountID> admins;

}
