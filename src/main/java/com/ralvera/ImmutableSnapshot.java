/*
 * Keeps a mutable value next to an immutable copy made by copier, with the first copy taken in the
 * constructor. snapshot is public, so callers can read it without going through updateLock. It
 * reflects the state left by the last completed read.
 */
package com.ralvera;

import com.google.common.base.Function;

public class ImmutableSnapshot<MutableT, ImmutableT> {

	public ImmutableSnapshot(MutableT mutable, Function<MutableT, ImmutableT> copier) {
		super();
		this.mutable = Checks.checkNotNull(mutable);
		this.copier = Checks.checkNotNull(copier);
		snapshot = copier.apply(mutable);
	}

	/** Runs the reader on the mutable value under the lock, then refreshes the snapshot. */
	public <O> O read(Function<MutableT, O> reader) {
		return updateLock.call(FunctionCombinators.deferredApply(FunctionCombinators.compose(reader, new SnapshotRefresher<O>()), mutable));
	}

	public ImmutableT snapshot;

	final MutableT mutable;

	final Function<MutableT, ImmutableT> copier;

	private final SynchronizedExecutor updateLock = SynchronizedExecutor.create();

	/**
	 * Passes the reader's result through unchanged and, as a side effect, recopies the mutable
	 * value into snapshot.
	 */
	final class SnapshotRefresher<I> implements Function<I, I> {
		@Override
		public I apply(I input) {
			snapshot = copier.apply(mutable);
			return input;
		}
	}
}
