/*
 * Shows either a list view or a progress view, depending on the sync state of an attached
 * Syncable. setSyncableEntity moves this fragment's listener from the old entity to the new one
 * and asks for a redraw. onViewCreated asks again once the views exist. Every redraw goes through
 * onSyncStateChanged, which stores the state in one shared runnable and posts it to the
 * application's executor. There redrawSyncState checks that it is on the UI thread and swaps
 * visibility. setLayoutID only takes effect if called before onCreateView.
 */
package com.ralvera.android.ui.fragment.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.utils.Android;
import com.ralvera.core.SyncState;
import com.ralvera.core.Syncable;

import java.util.concurrent.Executor;

public class SyncableListViewFragment<T extends View> extends TrackedFragment implements SyncState.Listener {
	
	public static final int DEFAULT_LAYOUT = R.layout.fragment_syncable_listview;

	private int layoutID = R.layout.fragment_syncable_listview;
	/**
	 * One runnable is reused for every change. If two states arrive before the executor runs, the
	 * second overwrites the first, and both queued runs draw the second state.
	 */
	private final RedrawSyncStateRunnable redrawSyncStateRunnable = new RedrawSyncStateRunnable();
	/**
	 * Taken from the application when the fragment is constructed. redrawSyncState asserts the UI
	 * thread, so this executor must run tasks there.
	 */
	private final Executor callbackExecutor;

	private Syncable syncableEntity;
	
	private boolean viewsCreated;
	private T listView;
	protected View progressView;

	
	public SyncableListViewFragment() {
		callbackExecutor = WiperApplication.getInstance().getExecutor();		
	}
	
	public void setLayoutID(int layoutID) {
		this.layoutID = layoutID;
	}
	
	public void setSyncableEntity(Syncable syncableEntity) {
		// Unregistering first stops the previous entity from driving this fragment's views after
		// it is replaced.
		if (this.syncableEntity != null) {
			this.syncableEntity.removeSyncStateListener(this);
		}

		this.syncableEntity = syncableEntity;

		if (this.syncableEntity != null) {
			this.syncableEntity.addSyncStateListener(this);
			// Redraw view for current state in UI thread
			onSyncStateChanged(this.syncableEntity.getSyncState());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the root is not attached here; the fragment framework
		// attaches the returned view.
		return inflater.inflate(layoutID, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		//noinspection unchecked
		this.listView = (T)view.findViewById(R.id.list);
		// The list is found by R.id.list and the progress view by R.id.progress, so any layout
		// given to setLayoutID needs both ids. The cast of the list to T is unchecked, so a wrong
		// view type only fails where T is used.
		this.progressView = view.findViewById(R.id.progress);

		// Set before the redraw below so that subclasses reading isViewsCreated during it see
		// true.
		this.viewsCreated = true;
		
		if (this.syncableEntity != null) {
			// Needed because the entity may have been set before the views existed, when the
			// earlier redraw had nothing to show.
			onSyncStateChanged(this.syncableEntity.getSyncState()); // Need redraw view
		}
	}
	
	@Override
	public void onDestroyView() {
		this.viewsCreated = false;
		super.onDestroyView();
	}

	@Override
	public void onSyncStateChanged(SyncState newSyncState) {
		// May be called on any thread. Drawing is deferred to the executor, not done on the
		// caller's thread.
		redrawSyncStateRunnable.setNewSyncState(newSyncState);
		callbackExecutor.execute(redrawSyncStateRunnable);
	}
	
	protected void redrawSyncState(SyncState newSyncState) {
		Android.assertUIThread();
		final boolean isProgressVisible = isProgressVisible(newSyncState);

		Android.setViewVisible(progressView, isProgressVisible);
		Android.setViewVisible(listView, !isProgressVisible);
	}
	
	/**
	 * Only Synchronizing shows progress; every other state shows the list. Subclasses can override
	 * this to change the rule.
	 */
	protected boolean isProgressVisible(SyncState syncState) {
		return syncState == SyncState.Synchronizing;
	}

	public T getListView() {
		return listView;
	}

	public boolean isViewsCreated() {
		return viewsCreated;
	}
	
	
	// -----------------------------------------------------------------------------------------------------------------
	
	private class RedrawSyncStateRunnable implements Runnable {	

		private SyncState newSyncState;
		
		@Override
		public void run() {
			redrawSyncState(newSyncState);
		}

		public void setNewSyncState(SyncState newSyncState) {
			this.newSyncState = newSyncState;
		}		
	}

}
