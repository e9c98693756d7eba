/*
 * Media item store scoped to one storage type, whose reads return only items whose ids appear in
 * that type's reference rows. Writes save the items first and then one reference entry per item.
 * Deletes drop this type's references first and remove a media item only when no reference of any
 * type is left.
 */
package com.ralvera;

import com.j256.ormlite.stmt.Where;
import com.google.common.collect.FluentIterable;
import com.j256.ormlite.dao.Dao;
import com.google.common.base.Supplier;
import static com.ralvera.Checks.checkNotNull;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.ralvera.client.media.MediaItem;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public final class TypedMediaStore extends QueryPersister<MediaItem, String> {
	private final MediaReferenceStore referenceStore;

	public TypedMediaStore(MediaReferenceStore referenceStore, Supplier<? extends Dao<MediaItem, String>> daoSupplier) {
		super(daoSupplier);
		this.referenceStore = checkNotNull(referenceStore);
	}
	
	@Override
	public final <Predicate extends Where<A, B>, A, B> Where<A, B> prepareFilter(Predicate where) {
		// The id list is rebuilt from the reference store on each query, so newly written
		// references show up at once.
		Iterable<String> ids = CollectionUtils.transform(referenceStore.readAll(), MediaStorageEntry.getMediaItemID);
		try {
			return where.in("id", ids);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
	
	@Override
	public final void writeAll(Dao<MediaItem, String>  dao, Iterable<? extends MediaItem> items, boolean replace) {
		// Nulls are dropped and the rest copied, because the list is iterated twice: once for the
		// items and once for their entries.
		items = ImmutableList.copyOf(FluentIterable.from(items).filter(Predicates.<MediaItem>notNull()));
		// Items are always written with replace set to true, whatever flag the caller passed.
		super.writeAll(dao, items, true);
		Iterable<MediaStorageEntry> entries = CollectionUtils.transform(items, MediaStorageEntry.create(referenceStore.type));
		referenceStore.createOrUpdate(entries);
	}
	
	@Override
	public final void replaceAll(Iterable<? extends MediaItem> items) {
		// Every media item referenced by this type is unlinked before the new items are written.
		Iterable<MediaStorageEntry> toDelete = referenceStore.readAll();
		if (!CollectionUtils.isEmpty(toDelete)) {
			delete(CollectionUtils.transform(toDelete, MediaStorageEntry.getMediaItem));
		}
		createOrUpdate(items);
	}
	
	@Override
	public final void delete(Iterable<? extends MediaItem> items)  {
		try {
			items = CollectionUtils.filter(items, Predicates.<MediaItem>notNull());
			Iterable<MediaStorageEntry> entries = CollectionUtils.transform(items, MediaStorageEntry.create(referenceStore.type));
			// References of this type are removed first, so the count below only sees references
			// from other types.
			referenceStore.delete(entries);
			
			// only items no longer referenced by any storage type are removed
			Map<Boolean, ? extends List<? extends MediaItem>> grouped = referenceStore.partitionByExistence(items);
			super.delete(grouped.get(false));
		} catch (Throwable e) {
			throw e;
		}
	}
}
