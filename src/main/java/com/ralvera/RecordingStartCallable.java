/*
 * Callable that returns the value given at construction, the same object on every call.
 */
package com.ralvera;

import java.util.concurrent.Callable;

public final class RecordingStartCallable implements Callable<Object> {

	final Object value;
	
	public RecordingStartCallable(Object value) {
		super();
		this.value = value;
	}

	@Override
	public Object call() {
		return value;
	}

}
