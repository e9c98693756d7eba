package com.ralvera.client;

import com.ralvera.core.AbstractFetchable;

public abstract class AbstractFetchableDataView<Item, T extends DataView<Item, T>> extends AbstractFetchable implements DataView<Item, T> {
	/**
	 * fetchSize is passed unchanged to AbstractFetchable along with the client context.
	 */
	public AbstractFetchableDataView(WiperClientContext context, int fetchSize) {
		super(context, fetchSize);
	}

	@Override
	public boolean isEmpty() {
		// Same rule as AbstractDataView: empty is size() == 0, restated because this class extends
		// AbstractFetchable instead.
		return this.size() == 0;
	}
}
