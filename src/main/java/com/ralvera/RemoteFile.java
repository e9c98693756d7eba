/*
 * Remote file record in the remote_files table, also read from JSON, holding owner, storage key,
 * bucket, content type and media metadata. The row id is generated by the database and is not a
 * JSON property. mergeUpdate folds an update into this instance field by field through
 * MergeUtils.mergeValue. The static getMetaInfo function lets Guava collection code extract the
 * optional metadata.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;
import com.ralvera.core.db.persister.TFileMetaInfoPersister;
import com.ralvera.core.db.persister.UAccountIDPersister;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import lombok.Data;
import com.google.common.base.Function;

@Data
@DatabaseTable(tableName = "remote_files")
public class RemoteFile implements Mergeable<Long, RemoteFile>
{
	@DatabaseField(columnName = "id", generatedId = true)
	private long ID;
	@JsonProperty("owner")
	@DatabaseField(columnName = "owner", persisterClass = UAccountIDPersister.class)
	private AccountId owner;
	@JsonProperty("key")
	@DatabaseField(columnName = "key")
	private String key;
	@JsonProperty("bucket")
	@DatabaseField(columnName = "bucket")
	private String bucket;
	@JsonProperty("content-type")
	@DatabaseField(columnName = "content_type")
	private String contentType;
	@JsonProperty("meta-info")
	@DatabaseField(columnName = "meta_info", persisterClass = TFileMetaInfoPersister.class)
	private FileMetaInfo metaInfo;

	/**
	 * Boxes the primitive id for Mergeable, so a row that has not yet been saved reports 0L.
	 */
	@Override
	public Long getID() {
		return ID;
	}

	/**
	 * The id is left out of the merge, so this row keeps its own database id. update must be
	 * non-null because its getters are called directly.
	 */
	@Override
	public RemoteFile mergeUpdate(RemoteFile update)
	{
		setOwner(MergeUtils.mergeValue(getOwner(), update.getOwner()));
		setKey(MergeUtils.mergeValue(getKey(), update.getKey()));
		setBucket(MergeUtils.mergeValue(getBucket(), update.getBucket()));
		setContentType(MergeUtils.mergeValue(getContentType(), update.getContentType()));
		setMetaInfo(MergeUtils.mergeValue(getMetaInfo(), update.getMetaInfo()));
		return this;
	}

	@Override
	public String toString() {
		return "TFile(ID=" + getID() + ", owner=" + getOwner() + ", key=" + getKey() + ", bucket=" + getBucket()
				+ ", contentType=" + getContentType() + ", metaInfo=" + getMetaInfo() + ")";
	}

	/**
	 * Shared Guava function that returns an absent Optional when a file has no metadata, instead
	 * of null.
	 */
	public static final Function<RemoteFile, Optional<FileMetaInfo>> getMetaInfo;

	static {
		getMetaInfo = new MetaInfoFunction();
	}

	static final class MetaInfoFunction implements Function<RemoteFile, Optional<FileMetaInfo>>
	{
		@Override
		public final Optional<FileMetaInfo> apply(RemoteFile input) {
			return Optional.fromNullable(input.getMetaInfo());
		}
	}
}
