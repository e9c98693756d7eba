/*
 * Advances two iterators in step through combiner and stops when either runs out, so [1, 2, 3]
 * zipped with [a, b] yields two results. As an UnmodifiableIterator, it throws on remove.
 */
package com.ralvera;

import com.google.common.collect.UnmodifiableIterator;

import java.util.Iterator;

final class ZippingIterator<T1, T2, Result> extends UnmodifiableIterator<Result> {

	ZippingIterator(Iterator<T1> leftIterator, Iterator<T2> rightIterator, BinaryFunction<T1, T2, Result> combiner) {
		super();
		firstIterator = leftIterator;
		secondIterator = rightIterator;
		this.combiner = combiner;
	}

	@Override
	public boolean hasNext() {
		return firstIterator.hasNext() && secondIterator.hasNext();
	}

	@Override
	public Result next() {
		return combiner.apply2(firstIterator.next(), secondIterator.next());
	}

	final Iterator<T1> firstIterator;
	final Iterator<T2> secondIterator;
	final BinaryFunction<T1, T2, Result> combiner;
}
