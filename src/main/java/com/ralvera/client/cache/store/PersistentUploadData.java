/*
 * Maps one pending attachment upload to a row of the unsent_attachments table, keyed by its uri,
 * with a foreign link to the chat message that owns it; Lombok generates accessors, and equality
 * and hash code ignore the owning message.
 */
package com.ralvera.client.cache.store;

import com.ralvera.core.connection.UploadData;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(exclude = "undeliveredChatMessage")
@DatabaseTable(tableName = "unsent_attachments")
public class PersistentUploadData {
	
	/**
	 * Copies uri, name and length from the upload; the owning message is left unset.
	 */
	public static PersistentUploadData create(UploadData element) {
		PersistentUploadData result = new PersistentUploadData();
		result.setUri(element.getUri());
		result.setFileName(element.getName());
		result.setLength(element.length());
		return result;
	}
	
	@DatabaseField(columnName = "chat_message_fk", foreign = true, foreignAutoRefresh = true)
	private PersistentChatMessage undeliveredChatMessage;
	@DatabaseField(columnName = "uri", id = true)
	private String uri;
	@DatabaseField(columnName = "file_name")
	private String fileName;
	@DatabaseField(columnName = "size")
	private long length;
}
