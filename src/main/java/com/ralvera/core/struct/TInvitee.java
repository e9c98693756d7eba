/*
 * Immutable invitee whose email is checked on construction; the name is optional and is omitted
 * from JSON when null.
 */
package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.validator.routines.EmailValidator;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@ToString @EqualsAndHashCode
@Getter
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class TInvitee {
	
	public TInvitee(String email) {
		this(email, null);
	}
	
	
	public TInvitee(String email, String name) {
		// Any address the shared commons-validator instance rejects aborts construction with
		// IllegalArgumentException, so every instance holds an accepted email.
		if(!emailValidator.isValid(email)) {
			throw new IllegalArgumentException("Invalid email " + email);
		}
		
		this.email = email;
		this.name = name;
	}
	
	
	@JsonProperty("email")	private final String email;
	@JsonProperty("name")	private final String name;
	
	
	private static final EmailValidator emailValidator = EmailValidator.getInstance();
	
}
