/*
 * Models call statuses as string-valued objects: a fixed set of named constants plus any other
 * value met at runtime, all compared by their text. Each status is an anonymous subclass whose
 * toString returns the stored string, and equals and hashCode both rely on that string.
 */
package com.ralvera;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public abstract class CallStatus {

	@Override
	public abstract String toString();

	public static final CallStatus success = create("success");
	public static final CallStatus busy = create("busy");
	public static final CallStatus decline = create("decline");
	public static final CallStatus cancel = create("cancel");
	public static final CallStatus timeout = create("timeout");
	public static final CallStatus gone = create("gone");
	public static final CallStatus connectivityError = create("connectivity-error");
	public static final CallStatus reconnectSession = create("reconnect-session");
	public static final CallStatus alternativeSession = create("alternative-session");
	public static final CallStatus anotherInstance = create("anotherInstance");
	public static final CallStatus blocked = create("blocked");
	
	public static final Set<CallStatus> values = ImmutableSet.of(
		CallStatus.success,
		CallStatus.busy,
		CallStatus.decline,
		CallStatus.cancel,
		CallStatus.timeout,
		CallStatus.gone,
		CallStatus.connectivityError,
		CallStatus.reconnectSession,
		CallStatus.alternativeSession,
		CallStatus.anotherInstance,
		CallStatus.blocked
	);
	
	
	/**
	 * A known value returns its constant; any other value, such as "ringing", gets a new instance
	 * that still equals every other status built from "ringing".
	 */
	public static CallStatus fromString(String value) {
		for(CallStatus status : values) {
			if(StringUtils2.matches(status.toString(), value)) {
				return status;
			}
		}

		return create(value);
	}
	
	private static CallStatus create(final String value){
		return new CallStatus() {
			@Override
			public final String toString() {
                return value;
            }
		};
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof CallStatus)) {
			return false;
		}
		return StringUtils2.equal(toString(), obj.toString());
	}
	
	@Override
	public int hashCode() {
		// Uses the same string as equals, so equal statuses hash alike in sets such as values.
		return toString().hashCode();
	}
}
