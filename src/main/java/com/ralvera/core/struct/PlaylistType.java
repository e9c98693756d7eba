/*
 * Enumerates the three playlist kinds and converts strings to them.
 */
package com.ralvera.core.struct;

import com.google.common.collect.ImmutableList;
import com.ralvera.TextUtils2;

import java.util.List;

public enum PlaylistType {
	inbox,
	outbox,
	favorite;
	
	public static List<PlaylistType> valuesList() {
		return ImmutableList.copyOf(values());
	}
	
	/**
	 * Matches against each constant's default toString, which is its declared name, and throws
	 * IllegalArgumentException for anything else, such as archive.
	 */
	public static PlaylistType fromString(String sourceType) {
		if(TextUtils2.equals(sourceType, inbox.toString())) {
			return inbox;
		} else if(TextUtils2.equals(sourceType, outbox.toString())) {
			return outbox;
		} else if(TextUtils2.equals(sourceType, favorite.toString())) {
			return favorite;
		} else {
			throw new IllegalArgumentException("Invalid Source value " + sourceType);
		}
	} 
}
