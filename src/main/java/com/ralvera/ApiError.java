/*
 * Immutable error value carried as JSON: a numeric code, an optional description and an optional
 * field, with null members left out when serialized. Jackson builds it through the three-argument
 * constructor, which the shorter constructors also call.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class ApiError
{
	@JsonProperty("code")
	public final int code;
	@JsonProperty("description")
	public final String description;
	@JsonProperty("field")
	public final String field;

	public ApiError(int code) {
		this(code, null, null);
	}

	public ApiError(String description) {
		this(106, description, null);
	}

	@JsonCreator
	public ApiError(@JsonProperty("code") int code,
					@JsonProperty("description") String description,
					@JsonProperty("field") String field)
	{
		this.code = code;
		// Descriptions that StringUtils2.isEmpty reports as empty are stored as given; all others
		// are interned, so equal messages share one String instance.
		this.description = StringUtils2.isEmpty(description) ? description : description.intern();
		this.field = field;
	}

	public final int getCode() {
		return code;
	}

	@Override
	public final String toString() {
		return "TError(code=" + code + ", description=" + description + ", field=" + field + ")";
	}
}
