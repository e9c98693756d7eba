package com.ralvera;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A chat's row in the client's media database, keyed by the chat's id.
 */
@DatabaseTable(tableName = "chats")
public class ChatEntity {
    @DatabaseField(id = true, columnName = "id")
    private String id;
}
