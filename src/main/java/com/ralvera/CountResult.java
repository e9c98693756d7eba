/*
 * Holds a count and a flag telling whether that count is exact, as a JSON object.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class CountResult {
	@JsonProperty("count")
	public int count;

	@JsonProperty("exact")
	public boolean exact;
}
