/*
 * Accepts a MovieQuery only when it has an ordering or at least one predicate. For example, a
 * query with no ordering and no predicates gives false.
 */
package com.ralvera;

import com.google.common.base.Predicate;

public final class MovieFilterPredicate implements Predicate<MovieQuery> {
	final MovieManager manager;

	public MovieFilterPredicate(final MovieManager manager) {
		this.manager = manager;
	}

	@Override
	public boolean apply(final MovieQuery input) {
		return !input.orderBy.isEmpty() || !input.getPredicates().isEmpty();
	}
}
