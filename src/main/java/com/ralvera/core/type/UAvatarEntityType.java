package com.ralvera.core.type;

/**
 * Two avatar entity kinds, account and room, with default enum behavior.
 */
public enum UAvatarEntityType {
    account,
    room
}
