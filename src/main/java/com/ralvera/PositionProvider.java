/*
 * Supplies a single int position.
 */
package com.ralvera;

public interface PositionProvider {
    int getPosition();
}
