package com.ralvera;

import com.ralvera.utils.observers.Observer;

/**
 * An observer of a value: it hears each new value through {@link Observer#handleUpdate}.
 */
public interface ValueObserver<T> extends Observer<T> {
}
