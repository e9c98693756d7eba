/*
 * Immutable wrapper around a single domain string, which Jackson builds through the annotated
 * constructor from the domain field.
 */
package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class TDomain {
	
	@JsonCreator
	public TDomain(@JsonProperty("domain") String domain) {
		this.domain = domain;
	}
	
	
	@JsonProperty("domain")
	private final String domain;

}
