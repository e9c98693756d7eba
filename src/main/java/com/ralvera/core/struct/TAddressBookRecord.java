package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * One address-book detail (e-mail or phone) as the server reports it when its owner joins.
 */
@ToString @EqualsAndHashCode
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class TAddressBookRecord {
	@JsonProperty("identifier") public String identifier;

	public String getValue() {
		return identifier;
	}
}
