/*
 * Receives the room that a user picked from a groups list.
 */
package com.ralvera;

public interface GroupSelectionListener {
    void onGroupSelected(RoomChat room);
}
