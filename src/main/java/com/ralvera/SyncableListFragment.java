/*
 * List fragment base that shows either its progress view or its list view, by the sync state of an
 * observable source. Each state change is stored on one StateRefresher, which runs on the
 * application executor and calls updateState. A change comes from the source, from setting a
 * source or from the views being created. updateState asserts it is on the UI thread. Subclasses
 * can change the layout through layoutRes and what counts as syncing through isSyncing.
 */
package com.ralvera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.core.SyncState;

import java.util.concurrent.Executor;

/**
 * Base fragment that shows either its list view or a progress view,
 * depending on the sync state of its source.
 */
public class SyncableListFragment<T extends View> extends BaseFragment implements SyncState.StateListener {

	/**
	 * The layout must hold R.id.list, of type T, and R.id.progress.
	 */
	public int layoutRes = R.layout.fragment_syncable_listview;

	private SyncStateObservable syncSource;

	protected View progressView;
	public T listView;

	private boolean viewCreated;

	private final StateRefresher refresher = new StateRefresher();
	private final Executor executor = WiperApplication.getInstance().getExecutor();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(layoutRes, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (T) view.findViewById(R.id.list);
		progressView = view.findViewById(R.id.progress);

		viewCreated = true;

		if (syncSource != null) {
			// Applies the state of a source that was set before the view existed.
			onStateChanged(syncSource.getState());
		}
	}

	public final void setSyncSource(SyncStateObservable source) {
		if (syncSource != null) {
			// Unsubscribes from the old source so it no longer drives this fragment.
			syncSource.removeListener(this);
		}

		syncSource = source;
		if (syncSource != null) {
			syncSource.addListener(this);
			// Shows the new source's current state at once instead of waiting for its next change.
			onStateChanged(syncSource.getState());
		}
	}

	@Override
	public void onStateChanged(final SyncState state) {
		// One shared runnable: a later state overwrites an earlier one, so a queued run applies
		// the newest state.
		refresher.state = state;
		executor.execute(refresher);
	}

	public boolean isSyncing(SyncState state) {
		return state == SyncState.Synchronizing;
	}

	public void updateState(SyncState state) {
		AndroidHelpers.assertOnUiThread();

		boolean syncing = isSyncing(state);

		ViewUtils.setVisibleOrGone(progressView, syncing);
		ViewUtils.setVisibleOrGone(listView, !syncing);
	}

	@Override
	public void onDestroyView() {
		viewCreated = false;
		if (syncSource != null) {
			// Stops updates to views being destroyed; the source stays set, and onViewCreated
			// applies its current state again.
			syncSource.removeListener(this);
		}
		super.onDestroyView();
	}

	final class StateRefresher implements Runnable {

		SyncState state;

		@Override
		public void run() {
			updateState(state);
		}

	}

}
