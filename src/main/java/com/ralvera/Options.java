/*
 * Collects arbitrary options that Jackson treats as top-level JSON properties. Every unknown
 * property read is routed to set, and toMap's entries are written back out.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.google.common.collect.Maps;

import java.util.Map;

public final class Options {
	private final Map<String, Object> options = Maps.newLinkedHashMap();

	@JsonAnyGetter
	public Map<String, Object> toMap() {
		// Returns a HashMap copy, so callers cannot change the stored options, but insertion order
		// is lost.
		return Maps.newHashMap(options);
	}

	@JsonAnySetter
	public void set(String key, Object value) {
		// A null key is ignored and a null value deletes the key, so the map never stores null
		// values.
		if (key != null) {
			if (value == null) {
				options.remove(key);
			} else {
				options.put(key, value);
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof Options)) return false;
		Options other = (Options) o;
		return options == null ? other.options == null : options.equals(other.options);
	}

	@Override
	public int hashCode() {
		return 59 + (options == null ? 0 : options.hashCode());
	}

	@Override
	public String toString() {
		return "TOptions(options=" + options + ")";
	}
}
