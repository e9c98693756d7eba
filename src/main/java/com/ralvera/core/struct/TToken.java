/*
 * JSON shape of a token: a string id and one of three type constants, matched by the constant's
 * name.
 */
package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TToken {
	public static enum Type {
		gcm, production, sandbox
	};
	@JsonProperty("id") private String ID;
	@JsonProperty("type") private Type type;	
}
