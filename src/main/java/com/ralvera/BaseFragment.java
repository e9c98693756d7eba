/*
 * Fragment base that gives Optional access to the host AppCompat activity and its support action
 * bar, and routes analytics events to its own tracker. Both accessors return absent when the
 * fragment is detached or the host is not an AppCompatActivity. Callers such as hideActionBar then
 * do nothing.
 */
package com.ralvera;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.google.common.base.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base fragment for non-list fragments.
 */
public class BaseFragment extends BaseActivityFragment implements AnalyticsListener {

	/**
	 * Named after the runtime subclass, so log lines show the concrete fragment.
	 */
	protected final Logger log = LoggerFactory.getLogger(getClass());
	private final MixpanelTracker tracker = new MixpanelTracker();

	public final Optional<AppCompatActivity> getCompatActivity() {
		final FragmentActivity activity = getActivity();
		return activity instanceof AppCompatActivity ? Optional.of((AppCompatActivity) activity) : Optional.<AppCompatActivity>absent();
	}

	public final Optional<ActionBar> getSupportActionBar() {
		// Also absent when the activity has no support action bar.
		return getCompatActivity().isPresent() ? Optional.fromNullable(getCompatActivity().get().getSupportActionBar()) : Optional.<ActionBar>absent();
	}

	public final void hideActionBar() {
		// The Optional's set holds zero or one bar, so this hides the bar only when one is
		// present.
		for (final ActionBar actionBar : getSupportActionBar().asSet()) {
			actionBar.hide();
		}
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		// Hands each newly attached host to MixpanelTracker.ignoreContext.
		MixpanelTracker.ignoreContext(activity);
	}

	@Override
	public final void onEvent(AnalyticsEvent event) {
		tracker.onEvent(event);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

}
