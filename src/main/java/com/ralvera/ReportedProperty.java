/*
 * Marker subtype of raw EventProperty that adds no members.
 */
package com.ralvera;

public interface ReportedProperty extends EventProperty {

}
