/*
 * Declares a single clear operation for objects that can be emptied.
 */
package com.ralvera;

public interface Clearable {
    void clear();
}
