package com.ralvera;

/**
 * Observes a state holder (the player, the connection); handleUpdate gets the holder or its new
 * state.
 */
public interface StateObserver extends com.ralvera.utils.observers.Observer<Object> {
}
