package com.ralvera;

import android.app.Activity;

/**
 * Base fragment for non-list fragments.
 */
public class BaseFragment extends BaseActivityFragment implements AnalyticsListener {

	private final MixpanelTracker lifecycleHelper = new MixpanelTracker();

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		MixpanelTracker.ignoreContext(activity);
	}

	@Override
	public final void onEvent(AnalyticsEvent event) {
		lifecycleHelper.onEvent(event);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

}
