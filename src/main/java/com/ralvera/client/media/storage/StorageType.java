/*
 * Names the three collections a media item can belong to.
 */
package com.ralvera.client.media.storage;

public enum StorageType {
    FAVORITE,
    INBOX,
    OUTBOX;
}
