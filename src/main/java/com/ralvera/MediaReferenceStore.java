/*
 * Keeps reference rows that tie media items to one storage type, and every query is limited to
 * this store's type and sorted by timestamp ascending. Writes run as batch tasks in which
 * ReferenceSaver updates the row for a media id and type in place or creates it. Deletes remove
 * rows by media id and storage id. partitionByExistence asks which media ids still have a
 * reference row of any type, so callers can drop media that nothing refers to.
 */
package com.ralvera;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.dao.Dao;
import com.google.common.base.Supplier;
import static com.ralvera.Checks.checkNotNull;

import com.google.common.collect.ImmutableMap;
import com.ralvera.client.media.MediaItem;

import java.util.ArrayList;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public final class MediaReferenceStore extends QueryPersister<MediaStorageEntry, Long> {
	final StorageType type;
	
	public MediaReferenceStore(StorageType type, Supplier<? extends Dao<MediaStorageEntry, Long>> daoSupplier) {
		super(daoSupplier);
		// A null type fails here, because every filter and every write lookup compares against it.
		this.type = checkNotNull(type);
	}

	@Override
	public final <Builder extends QueryBuilder<A, B>, A, B> QueryBuilder<A, B> applyQuery(Builder builder) {
		return super.applyQuery(builder).orderBy("timestamp", true);
	}

	@Override
	public final <Predicate extends Where<A, B>, A, B> Where<A, B> prepareFilter(Predicate where) {
		try {
			return where.eq("type", type);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
	
	@Override
	public final void deleteAll(Dao<MediaStorageEntry, Long> dao, Iterable<? extends MediaStorageEntry> items) {
		try {
			final DeleteBuilder<MediaStorageEntry, Long> deleter = dao.deleteBuilder();
			final Where<MediaStorageEntry, Long> where = deleter.where();

			int n = 0;
			// Each entry becomes one clause of media_id AND type, with the type taken from the
			// entry's storage id.
			for (MediaStorageEntry entry : items) {
				where.and(where.eq("media_id", entry.getMediaItem().getID()), where.eq("type", entry.getStorageID()));
				n++;
			}
			// With no items no clause exists, so no delete statement is run.
			if (n == 0) {
				return;
			}
			// The n (media, type) pairs are alternatives: a row matching any of them goes.
			where.or(n);
			deleter.delete();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public final void writeAll(Dao<MediaStorageEntry, Long>  dao, Iterable<? extends MediaStorageEntry> items, boolean replace) {
		try {
			// Batching lets the DAO run all the single-row writes together; any failure, checked
			// or not, surfaces as IllegalStateException.
			ReferenceSaver saver = new ReferenceSaver(dao, items, replace);
			dao.callBatchTasks(saver);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Items are keyed by media id, and one grouped count query over all types returns the ids that
	 * still have rows. Example: items a, b and c with rows a×2 and b×1 yield true: [a, b] and
	 * false: [c]. Each grouped row counts at least one, so the false list is filled by ids the
	 * query did not return.
	 */
	public final  <T extends MediaItem> Map<Boolean, List<T>> partitionByExistence(Iterable<T> items) {
		Iterable<String> ids = CollectionUtils.transform(items, MediaItem.getID);
		Map<String, T> byId = CollectionUtils2.zipToMap(ids, items);
		
		final GenericRawResults<String[]> results;
		try {
			QueryBuilder<MediaStorageEntry, Long> builder = getDao().queryBuilder();
			Where<MediaStorageEntry, Long>  where = builder.where();
			where.in("media_id", ids);
			builder.selectRaw("media_id", "count(media_id)").groupBy("media_id");
			results = builder.queryRaw();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		try {
			// pairs of media id and whether it is still referenced
			final List<Pair<String, Boolean>> pairs = new ArrayList<>();
			for (String[] row : results) {
				pairs.add(Pair.of(row[0], Integer.parseInt(row[1]) > 0));
			}
			
			// The map's two keys are fixed while its lists stay mutable, so items can be added to
			// them below.
			Map<Boolean, List<T>> groups = ImmutableMap.<Boolean, List<T>>builder()
				.put(true, new ArrayList<T>()) 
				.put(false, new ArrayList<T>())
				.build();
			
			Set<String> seen = new HashSet<>();
			for (Pair<String, Boolean> pair : pairs) {
				groups.get(pair.getValue()).add(byId.get(pair.getKey()));
				seen.add(pair.getKey());
			}
			// Ids with no reference rows at all never appear in the results, so they are added to
			// the false group here.
			for (Map.Entry<String, T> e : byId.entrySet()) {
				if (!seen.contains(e.getKey())) {
					groups.get(false).add(e.getValue());
				}
			}
			
			return groups;
		} finally {
			try {
				results.close();
			} catch (SQLException e) {
				// nothing to release any more
			}
		}
	}
	

	public final class ReferenceSaver extends CachePersister<MediaStorageEntry, Long>.WriteCallable { 
		public ReferenceSaver(Dao<MediaStorageEntry, Long> dao, Iterable<? extends MediaStorageEntry> items, boolean replace) {
			super(dao, items, replace);
		}

		// an existing row for this item and type is updated, otherwise a new one is created
		@Override
		public final void writeOne(Dao<MediaStorageEntry, Long> dao, MediaStorageEntry entry) throws SQLException {
			MediaItem mediaItem = entry.getMediaItem();
			StorageType storageType = MediaReferenceStore.this.type;
			QueryBuilder<MediaStorageEntry, Long> builder = dao.queryBuilder();
			// The lookup uses this store's type, while the row that is written takes its storage
			// id from the entry.
			builder.where().eq("media_id", mediaItem.getID()).and().eq("type", storageType);
			// The existing row is read before writing, so no query is left open during the write.
			MediaStorageEntry existing = builder.queryForFirst();
			boolean empty = existing == null;
			if (!empty) {
				// The replacement keeps the existing primary key, so the update hits the same row.
				MediaReferenceStore.this.updateRow(dao, existing.getID(), new MediaStorageEntry(existing.getID(), entry.getStorageID(), mediaItem, entry.getTimestamp()));
			} else {
				MediaReferenceStore.this.createRow(dao, entry);
			}
		}
	}
}
