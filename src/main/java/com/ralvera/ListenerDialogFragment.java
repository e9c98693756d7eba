/*
 * Dialog fragment base that owns an analytics tracker and passes events to it through trackEvent.
 */
package com.ralvera;

import android.app.DialogFragment;
import android.os.Bundle;

public class ListenerDialogFragment extends DialogFragment {

	private final MixpanelTracker tracker = new MixpanelTracker();

	/**
	 * Forwards the event to the tracker right away.
	 */
	public final void trackEvent(AnalyticsEvent event) {
		tracker.onEvent(event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hands the host activity to MixpanelTracker.ignoreContext when the fragment is created.
		MixpanelTracker.ignoreContext(getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
