/*
 * Combines filter and listener, so that addListener can use one object as both.
 */
package com.ralvera.core.connection;

public interface FilteredEventListener extends EventFilter, EventListener {
}
