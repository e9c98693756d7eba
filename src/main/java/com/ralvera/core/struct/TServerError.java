/*
 * Holds the three text parts of a server failure report. isEmpty tells whether all three parts are
 * null or empty, and toString prints either nothing or a labelled multi-line report.
 */
package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.StringUtils;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
public class TServerError {
	/**
	 * All three fields are null, so isEmpty is true and toString returns "".
	 */
	public static final TServerError NO_ERROR = of(null, null, null);
	
	@JsonProperty("catch_data") private String catchData;
	@JsonProperty("request_body") private String requestBody;
	@JsonProperty("stacktrace") private String stacktrace;
	
	/**
	 * StringUtils.isEmpty treats null and "" alike, so of("", null, "") also counts as empty.
	 */
	public boolean isEmpty() {
		return (StringUtils.isEmpty(stacktrace) &&
				StringUtils.isEmpty(requestBody) &&
				StringUtils.isEmpty(catchData));
	}

	@Override
	public String toString() {
		// Replaces Lombok's toString. A missing part prints as "null", e.g. with only stacktrace
		// set you get "Request body: null".
		return isEmpty() ? "" :
			"Server error:\n" + "\tRequest body: " + requestBody + "\n" + 
				"\tCaught: " + catchData + "\n" +
				"\tStacktrace:\n " + stacktrace;

	}
}
