/*
 * Runs the manager's fullInfoApplier on one movie, which puts it into the MovieStore, and returns
 * that same instance as the task's result.
 */
package com.ralvera;

import java.util.concurrent.Callable;

public final class FullInfoCallable implements Callable<Movie> {
	final MovieManager manager;
	final Movie movie;

	public FullInfoCallable(final MovieManager manager, final Movie movie) {
		this.manager = manager;
		this.movie = movie;
	}

	@Override
	public Movie call() {
		manager.fullInfoApplier.apply(movie);
		return movie;
	}
}
