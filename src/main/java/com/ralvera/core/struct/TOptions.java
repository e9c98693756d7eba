/*
 * Named options in a concurrent map, filled from JSON and written back as flat keys, with chained
 * setters and lookups that accept a fallback.
 */
package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.google.common.collect.Maps;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class TOptions {

	private final Map<String, Object> options = Maps.newConcurrentMap();
	
	
	@JsonAnyGetter
	public Map<String, Object> toMap() {
		return Maps.newHashMap(options);
	}
	

	@JsonAnySetter
	public void set(String name, Object value) {
			if(name == null) {
					return;
			}
			
			// Null means unset, so the entry is removed, because the concurrent map cannot hold
			// null values.
			if(value == null) {
					options.remove(name);
			} else {
					options.put(name, value);
			}
	}
	

	public TOptions with(String name, Object value) {
		set(name, value);
		return this;
	}

	
	public Object get(String name) {
		return name == null ? null : options.get(name);		
	}
	
	public Object get(String name, Object def) {
		Object value = get(name);
		// For example, get("limit", 10) returns 10 when no limit entry exists.
		return value != null ? value : def;		
	}

	
}
