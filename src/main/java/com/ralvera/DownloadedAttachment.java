/*
 * A database row that maps an attachment's flake ID to the local path of its downloaded file. Rows
 * live in the downloaded_attachments table, keyed by the ID through a custom persister, and Lombok
 * generates the accessors, equality and both constructors.
 */
package com.ralvera;

import com.ralvera.core.db.persister.UFlakeIDPersister;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@DatabaseTable(tableName = "downloaded_attachments")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DownloadedAttachment implements Identifiable<FlakeId> {

	@DatabaseField(id = true, columnName = "id", persisterClass = UFlakeIDPersister.class)
	private FlakeId
	ID;
	@DatabaseField(columnName = "path")
	private String
	path;

	public static DownloadedAttachment create(FlakeId ID, String path) {
		return new DownloadedAttachment(ID, path);
	}

}
