/*
 * Immutable name/value pair, created directly or through the create factory.
 */
package com.ralvera.core.struct;

import lombok.Data;

@Data
public class TOption {
	
	public static TOption create(String name, Object value) {
		return new TOption(name, value);
	}
	
	
	private final String name;
	private final Object value;

}
