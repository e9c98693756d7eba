package com.ralvera;

/**
 * Iterable group of values that observers can watch.
 */
public interface ValueCollection extends Observable, Iterable {}
