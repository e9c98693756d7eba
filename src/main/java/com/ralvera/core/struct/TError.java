/*
 * Immutable error value with a numeric code, an optional description and an optional field name.
 * Every constructor funnels into the three-argument one, which interns the description, and null
 * fields are left out of JSON.
 */
package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.StringUtils;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ToString @EqualsAndHashCode
@Getter
public final class TError {
	
	public TError(int code) {
		this(code, null, null);		
	}
	
	
	public TError(int code, String description) {
		this(code, description, null);		
	}
	
	
	@JsonCreator
	public TError(@JsonProperty("code") int code, 
		@JsonProperty("description") String description, 
		@JsonProperty("field") String field) {
		
		this.code = code;
		this.description = maybeIntern(description);
		this.field = field;
	}
	
	
	public static TError of(int code, String description, String field) {
		return new TError(code, description, field);
	}
	
	
	/**
	 * Null or whitespace-only strings pass through untouched, and all others are interned, so
	 * repeated descriptions such as "not found" share one String instance.
	 */
	private static String maybeIntern(String string) {
		return StringUtils.isBlank(string) ? string : string.intern();		
	}
	

	@JsonProperty("code")	private final int code;
	@JsonProperty("description")	private final String description;
	@JsonProperty("field")	private final String field;
	
}
