package com.ralvera;

/**
 * A titled catalogue entry (genre or playlist) with its YouTube id and icon.
 */
public interface Titled {
    String getID();

    int getIconID();

    String getTitle();
}
