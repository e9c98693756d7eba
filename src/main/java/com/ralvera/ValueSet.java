package com.ralvera;

/**
 * Marker for value collections treated as sets.
 */
public interface ValueSet extends ValueCollection {}
