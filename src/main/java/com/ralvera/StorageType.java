/*
 * Open set of storage kinds, identified by name, with three shared constants. Any name can become
 * a StorageType, and equality and hashing use only the name, so separately created instances with
 * the same name are interchangeable. Jackson writes a type as its name and reads it back through
 * valueOf.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public abstract class StorageType {

	public static final StorageType INBOX = create("inbox");
	public static final StorageType OUTBOX = create("outbox");
	public static final StorageType FAVORITE = create("favorite");

	public static final Set<StorageType> ALL_TYPES = ImmutableSet.of(INBOX, OUTBOX, FAVORITE);

	private static StorageType create(final String name) {
		Preconditions.checkNotNull(name);
		// Each instance is an anonymous subclass whose name is captured from create's argument.
		return new StorageType() {

			@Override
			public boolean equals(final Object obj) {
				boolean equal = false;
				if(obj instanceof StorageType) {
					StorageType other = (StorageType) obj;
					// Names are compared exactly here, while valueOf matches the constants by
					// StringUtils2.equalsIgnoreCase.
					equal = StringUtils2.contentEquals(name, other.toString());
				}
				return equal;
			}

			@Override
			public int hashCode() {
				return name.hashCode();
			}

			@Override
			public String toString() {
				return name;
			}
		};
	}

	@JsonCreator
	public static StorageType valueOf(final String name) {
		StorageType result = null;
		for (StorageType type : ALL_TYPES) {
			if(StringUtils2.equalsIgnoreCase(type.toString(), name)) {
				result = type;
				break;
			}
		}
		if(result == null) {
			result = create(name);
		}
		return result;
	}

	@JsonValue
	@Override
	public abstract String toString();
}
