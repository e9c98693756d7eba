/*
 * Media metadata with width and height plus any other JSON keys, which Jackson routes into a
 * concurrent extra map and writes back out as flat properties.
 */
package com.ralvera.core.struct;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;

@Data
public class TMetaInfo {
	
	@JsonProperty("width")
	private int width;	
	
	@JsonProperty("height")
	private int height;
	
	private final ConcurrentHashMap<String, Object> extraMap = new ConcurrentHashMap<String, Object>(); 
	
	
	@JsonAnyGetter
	public Map<String, Object> getExtra() {
		// Returns a copy, so callers cannot change the stored entries.
		return new HashMap<String, Object>(extraMap);
	}

	
	@JsonAnySetter
	public void putExtra(String key, Object extra) {
		if(key == null) {
			return;
		}

		// A null value removes the key, since ConcurrentHashMap rejects nulls.
		if(extra == null) {
			extraMap.remove(key);
		} else {
			extraMap.put(key, extra);
		}
	}
	
	
}
