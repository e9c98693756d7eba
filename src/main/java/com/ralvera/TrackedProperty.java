/*
 * Marker subtype of raw EventProperty that adds no members.
 */
package com.ralvera;

public interface TrackedProperty extends EventProperty {
}
