/*
 * Declares the callback that receives each event delivered to a listener.
 */
package com.ralvera.core.connection;

public interface EventListener {
    void onEvent(Event event);
}
