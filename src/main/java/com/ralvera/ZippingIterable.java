/*
 * Lazily combines two iterables element by element through combiner. Each iterator() call starts
 * fresh iterators on both sides, so the result can be walked more than once.
 */
package com.ralvera;

import java.util.Iterator;

final class ZippingIterable<T1, T2, Result> implements Iterable<Result> {

	ZippingIterable(Iterable<T1> leftIterable, Iterable<T2> rightIterable, BinaryFunction<T1, T2, Result> combiner) {
		firstIterable = leftIterable;
		secondIterable = rightIterable;
		this.combiner = combiner;
	}

	@Override
	public Iterator<Result> iterator() {
		return new ZippingIterator<T1, T2, Result>(firstIterable.iterator(), secondIterable.iterator(), combiner);
    }

	final Iterable<T1> firstIterable; 

	final Iterable<T2> secondIterable;

	final BinaryFunction<T1, T2, Result> combiner;
}
