package com.ralvera.utils;

/**
 * Something that holds resources until it is destroyed.
 */
public interface Destroyable {
    void destroy();
}
