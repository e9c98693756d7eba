/*
 * Extends Callable with a no-argument cancel() method that returns nothing.
 */
package com.ralvera;

import java.util.concurrent.Callable;

public interface CancellableCallable<V> extends Callable<V>
{
	void cancel();
}
