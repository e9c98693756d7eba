/*
 * Hides the action bar instead of starting the inherited splash timer, and can reveal the
 * inherited progress view on demand.
 */
package com.ralvera.android.ui.fragment.onboarding;

import com.ralvera.android.utils.Android;

public class LoadingFragment extends WelcomeFragment {

	@Override
	protected void init() {
		getActivity().getActionBar().hide();
	}

	public void showProgress() {
		Android.setViewVisible(progress, true);
	}
}
