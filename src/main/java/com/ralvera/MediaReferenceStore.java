package com.ralvera;

import com.j256.ormlite.dao.Dao;
import com.google.common.base.Supplier;
import static com.ralvera.Checks.checkNotNull;
import static com.ralvera.FunctionUtils.arrayElement;
import static com.ralvera.FunctionUtils.bindSecond;
import static com.ralvera.FunctionUtils.compose;
import static com.ralvera.FunctionUtils.greaterThan;
import static com.ralvera.FunctionUtils.stringToInt;

import com.google.common.collect.ImmutableMap;
import com.ralvera.client.media.MediaItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Rows linking media items to a storage type, kept in timestamp order.
 */
public final class MediaReferenceStore extends QueryPersister<MediaStorageEntry, Long> {
	final StorageType type;
	
	public MediaReferenceStore(StorageType type, Supplier<? extends Dao<MediaStorageEntry, Long>> daoSupplier) {
		super(daoSupplier);
		this.type = checkNotNull(type);
	}

	@Override
	protected final <Builder extends QueryBuilder<A, B>, A, B> QueryBuilder<A, B> applyQuery(Builder builder) {
		return super.applyQuery(builder).orderBy("timestamp", true);
	}

	@Override
	protected final <Filter extends WhereClause<A, B>, A, B> WhereClause<A, B> prepareFilter(Filter where) {
		return where.eq("type", type);
	}
	
	@Override
	protected final void deleteAll(Dao<MediaStorageEntry, Long> dao, Iterable<? extends MediaStorageEntry> items) {
		UpdateBuilder<MediaStorageEntry, Long> updater = dao.updateBuilder();
		WhereClause<MediaStorageEntry, Long> where = updater.where();
		
		int n = 0;
		for (MediaStorageEntry entry : items) {
			where.eq("media_id", entry.getMediaItem().getID()).and().eq("type", entry.getStorageID());
			n++;
		}
		
		where.or(n);
		updater.update();
	}

	@Override
	protected final void writeAll(Dao<MediaStorageEntry, Long>  dao, Iterable<? extends MediaStorageEntry> items, boolean replace) {
		try {
			ReferenceSaver saver = new ReferenceSaver(dao, items, replace);
			dao.callBatchTasks(saver);
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Splits items by whether any reference row still points to them; the map holds both true and
	 * false keys, even when a group is empty.
	 */
	public final  <T extends MediaItem> Map<Boolean, List<T>> partitionByExistence(Iterable<T> items) {
		Iterable<String> ids = CollectionUtils.transform(items, MediaItem.getID);
		// Ids map back to items, so an id returned by the query yields its original item.
		Map<String, T> byId = CollectionUtils2.zipToMap(ids, items);
		
		QueryBuilder<MediaStorageEntry, Long> builder = getDao().queryBuilder();
		WhereClause<MediaStorageEntry, Long>  where = builder.where();
		where.eq("media_id", ids);
		// Each result row holds a media id and its reference count.
		builder.selectColumns("media_id", "count(" + "media_id" + ")");
		CloseableResults<String[]> results = builder.queryResults();
		try {
			// pairs of media id and whether it is still referenced
			Iterable<Pair<String, Boolean>> pairs = CollectionUtils.transform(results, 
				bindSecond(arrayElement(0), 
					compose(arrayElement(1), 
							compose(stringToInt, 
									greaterThan(0)))));
			
			// Both keys are put in up front so a lookup never returns null for either group.
			Map<Boolean, List<T>> groups = ImmutableMap.<Boolean, List<T>>builder()
				.put(true, new ArrayList<T>()) 
				.put(false, new ArrayList<T>())
				.build();
			
			for (Pair<String, Boolean> pair : pairs) {
				groups.get(pair.getValue()).add(byId.get(pair.getKey()));
			}
			
			return groups;
		} finally {
			// Results are closed even when grouping throws.
			results.close();
		}
	}
	

	/**
	 * Writes each reference as an update or an insert depending on whether a row exists.
	 */
	public final class ReferenceSaver extends CachePersister<MediaStorageEntry, Long>.WriteCallable { 
		public ReferenceSaver(Dao<MediaStorageEntry, Long> dao, Iterable<? extends MediaStorageEntry> items, boolean replace) {
			super(dao, items, replace);
		}

		// an existing row for this item and type is updated, otherwise a new one is created
		@SuppressWarnings("rawtypes")
		@Override
		protected final void writeOne(Dao dao, Object item) {
			MediaStorageEntry entry = (MediaStorageEntry) item;
			MediaItem mediaItem = entry.getMediaItem();
			StorageType storageType = MediaReferenceStore.this.type;
			QueryBuilder<MediaStorageEntry, Long> builder = MediaReferenceStore.this.getDao().queryBuilder();
			builder.where().eq("media_id", mediaItem).and().eq("type", storageType);
			CloseableResults<String[]> results = builder.queryResults();
			// Results are read and closed before writing, so the query is not left open during the
			// write.
			boolean empty = results.getResults().isEmpty();
			results.close();
			if (!empty) {
				MediaReferenceStore.this.updateRow(dao, entry.getID(), entry);
			} else {
				MediaReferenceStore.this.createRow(dao, entry);
			}
		}
	}
}
