package com.ralvera;

/**
 * Something which can be refreshed.
 */
public interface Refreshable {

	/**
	 * Brings the implementer's state up to date. This interface sets no threading rule.
	 */
	void refresh();

}
