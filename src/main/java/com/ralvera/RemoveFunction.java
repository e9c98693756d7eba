/*
 * Removes the given items from the list that ObservableList.read passes in, returning removeAll's
 * result, which tells whether the list changed.
 */
package com.ralvera;

import java.util.List;
import com.google.common.base.Function;

final class RemoveFunction implements Function {
	final List attachments;

	RemoveFunction(final List attachments) {
		this.attachments = attachments;
	}

	@Override
	public final Object apply(final Object input) {
		List list = (List) input;
		return list.removeAll(this.attachments);
	}
}
