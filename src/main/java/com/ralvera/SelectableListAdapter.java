/*
 * Joins a typed list adapter with an observer of its source type.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;

public interface SelectableListAdapter<T, O> extends TypedListAdapter<T>, Observer<O> {
}
