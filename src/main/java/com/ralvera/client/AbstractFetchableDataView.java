package com.ralvera.client;

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.Anchor;
import com.ralvera.FlakeId;
import com.ralvera.GeneralUtils;
import com.ralvera.core.AbstractFetchable;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.Validate;

/**
 * A data view of the legacy client paged from the server around anchors. It keeps the oldest and
 * newest loaded IDs; a null border after loading means that end has no more pages.
 */
public abstract class AbstractFetchableDataView<Item, T extends DataView<Item, T>> implements DataView<Item, T> {
	private final WiperClientContext context;
	private final int fetchSize;
	private final AtomicBoolean initialized = new AtomicBoolean();
	private volatile FlakeId olderBorder;
	private volatile FlakeId newerBorder;
	private final Function<AbstractFetchable.BorderedResult, Void> borderUpdater = new BorderUpdater();

	/**
	 * fetchSize is the number of items asked for per page.
	 */
	public AbstractFetchableDataView(WiperClientContext context, int fetchSize) {
		this.context = Validate.notNull(context);
		Validate.inclusiveBetween(1, Integer.MAX_VALUE, fetchSize);
		this.fetchSize = fetchSize;
	}

	/**
	 * Fetches olderCount items before the anchor and newerCount from it on; the result tells the
	 * borders of what was loaded.
	 */
	protected abstract ListenableFuture<? extends AbstractFetchable.BorderedResult> fetch(Anchor anchor, int olderCount, int newerCount);

	public WiperClientContext getContext() {
		return context;
	}

	public boolean isInitialized() {
		return initialized.get();
	}

	public boolean canFetchOlder() {
		return !initialized.get() || olderBorder != null;
	}

	public boolean canFetchNewer() {
		return !initialized.get() || newerBorder != null;
	}

	/** The next older page; the newest page while nothing was loaded; nothing once the oldest was reached. */
	public ListenableFuture<Void> fetchOlder() {
		if (!initialized.get()) {
			return fetchOlder(Anchor.NEWEST);
		}
		final FlakeId border = olderBorder;
		return border == null ? Futures.immediateFuture(GeneralUtils.nullVoid) : fetchOlder(Anchor.fromFlakeId(border));
	}

	/** The page before the anchor. */
	public ListenableFuture<Void> fetchOlder(Anchor anchor) {
		return Futures.transform(fetch(anchor, fetchSize, 0), borderUpdater);
	}

	/** The next newer page; the oldest page while nothing was loaded; nothing once the newest was reached. */
	public ListenableFuture<Void> fetchNewer() {
		if (!initialized.get()) {
			return Futures.transform(fetch(Anchor.OLDEST, 0, fetchSize), borderUpdater);
		}
		final FlakeId border = newerBorder;
		return border == null ? Futures.immediateFuture(GeneralUtils.nullVoid) : Futures.transform(fetch(Anchor.fromFlakeId(border), 0, fetchSize), borderUpdater);
	}

	/** Forgets the borders: the next fetch starts over. */
	protected void resetBorders() {
		initialized.set(false);
		olderBorder = null;
		newerBorder = null;
	}

	@Override
	public boolean isEmpty() {
		// Same rule as AbstractDataView: empty is size() == 0, restated because this class pages
		// its items from the server.
		return this.size() == 0;
	}

	/**
	 * The first page sets both borders; later pages move a border only outwards, or to null when
	 * the page reached that end.
	 */
	private final class BorderUpdater implements Function<AbstractFetchable.BorderedResult, Void> {
		@Override
		public Void apply(AbstractFetchable.BorderedResult borders) {
			final FlakeId older = borders.getOlderID();
			final FlakeId newer = borders.getNewerID();

			if (initialized.compareAndSet(false, true)) {
				olderBorder = older;
				newerBorder = newer;
			} else {
				if (olderBorder != null && (older == null || older.compareTo(olderBorder) < 0)) {
					olderBorder = older;
				}
				if (newerBorder != null && (newer == null || newer.compareTo(newerBorder) > 0)) {
					newerBorder = newer;
				}
			}

			return GeneralUtils.nullVoid;
		}
	}
}
