/*
 * Tracks the oldest and newest keys of data fetched so far, for subclasses that page through data
 * ordered by a comparable key. Subclasses supply fetchRange, getOldest and getNewest. loadNewer
 * and flush pass each fetched Range through rangeUpdater, which widens the stored bounds through
 * updateBounds. The first update sets initialized, which isReady and isDirty report.
 */
package com.ralvera.client.movie;

import com.google.common.base.Function;
import org.apache.commons.lang3.Validate;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.GeneralUtils;
import com.ralvera.SyncStatus;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractDataFetchable<A extends Comparable<A>> implements SyncStatus {
	/**
	 * Used with Futures.transform, so the returned future completes only after the fetched range
	 * has been merged into the bounds.
	 */
	public final class RangeUpdater implements Function<Range<A>, Void> {
		private RangeUpdater() {
		}

		@Override
		public Void apply(final Range<A> range) {
			updateBounds(range.getStart(), range.getEnd());
			return GeneralUtils.nullVoid;
		}
	}

	public enum BorderType {
		OLDER, NEWER
	}

	public interface Range<A> {
		A getStart();

		A getEnd();
	}

	private final int pageSize;
	public final AtomicBoolean initialized = new AtomicBoolean();

	private A start, end;

	{
		Validate.inclusiveBetween(1, Integer.MAX_VALUE, 30);
		// Page size is fixed at 30 for every instance.
		pageSize = 30;
	}

	/**
	 * The first call stores both bounds as given, even nulls. Later calls move start only to an
	 * older key and end only to a newer one. For example, bounds (5, 10) and range (3, 8) become
	 * (3, 10).
	 */
	protected final synchronized void updateBounds(A start, A end) {
		if (initialized.compareAndSet(false, true)) { // 1st update
			this.start = start;
			this.end = end;
		} else {
			if (isMoreExtreme(this.start, start, BorderType.OLDER)) {
				this.start = start;
			}
			if (isMoreExtreme(this.end, end, BorderType.NEWER)) {
				this.end = end;
			}
		}
	}

	/**
	 * A null current bound is never replaced, while a null candidate always replaces a non-null
	 * one. For example, current 10, candidate 12 and NEWER give compareTo < 0, so the result is
	 * true.
	 */
	public boolean isMoreExtreme(A current, A candidate, BorderType type) {
		boolean ret = false;
		if (current != null) {
			if (candidate == null) {
				ret = true;
			} else {
				int res = current.compareTo(candidate);
				ret = ((res < 0) && (type == BorderType.NEWER))
						|| ((res > 0) && (type == BorderType.OLDER));
			}
		}
		return ret;
	}

	@Override
	public final boolean isDirty() {
		// Reports dirty before the first update and afterwards for as long as start is non-null;
		// start becomes null only when an update's range carries a null start.
		return !initialized.get() || start != null;
	}

	public ListenableFuture<Void> loadNewer() {
		// Fetches from the newest loaded key, or from getNewest() before any bound exists.
		return Futures.transform(fetch(end == null ? getNewest() : end), rangeUpdater);
	}

	public final ListenableFuture<? extends Range<A>> fetch(final A time) {
		// fetch passes (0, pageSize) as the last two arguments, whereas flush passes (pageSize,
		// 0).
		return fetchRange(time, 0, pageSize);
	}

	public abstract ListenableFuture<? extends Range<A>> fetchRange(A time, int pageSize, int length);

	@Override
	public final boolean isReady() {
		return initialized.get();
	}

	public abstract A getOldest();

	public abstract A getNewest();

	@Override
	public final ListenableFuture<Void> flush() {
		return Futures.transform(fetchRange(start == null ? getOldest() : start, pageSize, 0),
				rangeUpdater);
	}

	public final RangeUpdater rangeUpdater = new RangeUpdater();

}
