/*
 * Turns each row position into a checked flag from the adapter's own selection, so subclasses bind
 * just the item and that flag.
 */
package com.ralvera;

import android.view.View;

public abstract class ContactItemBinder<V extends View, T> extends ItemViewBinder<V, T> {
	private final Selection<?> selection;

	/**
	 * One object must be both adapter and selection.
	 */
	public <A extends TypedListAdapter<T> & Selection<?>> ContactItemBinder(final A adapter) {
		this(adapter, adapter);
	}

	private ContactItemBinder(final TypedListAdapter<T> adapter, final Selection<?> selection) {
		super(adapter);
		this.selection = Checks.checkNotNull(selection);
	}

	@Override
	public final void bindView(V view, T item, int position) {
		bindView(view, item, selection.isSelectedPosition(position));
	}

	public abstract void bindView(V view, T item, boolean isChecked);
}
