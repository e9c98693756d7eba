/*
 * Runnable holding an AvailabilityCallback that, when run, makes that callback owner's spinner
 * visible through ViewUtils.setVisibleOrGone with true.
 */
package com.ralvera.android.ui.onboarding.view;

import com.ralvera.ViewUtils;

final class SpinnerShowRunnable implements Runnable {

	final ValidatedEditText.AvailabilityCallback parent;
	
	@Override
	public final void run() {
		ViewUtils.setVisibleOrGone(parent.owner.spinner, true);
	}
	
	SpinnerShowRunnable(ValidatedEditText.AvailabilityCallback enclosing) {
		this.parent = enclosing;
	}
	
}
