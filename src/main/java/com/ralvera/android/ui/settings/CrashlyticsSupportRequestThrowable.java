/*
 * Checked exception that carries only a detail message, with a fixed serialVersionUID.
 */
package com.ralvera.android.ui.settings;

public class CrashlyticsSupportRequestThrowable extends Exception {

	private static final long serialVersionUID = 485038432197500565L;

	public CrashlyticsSupportRequestThrowable(String detailMessage) {
		super(detailMessage);
	}

}
