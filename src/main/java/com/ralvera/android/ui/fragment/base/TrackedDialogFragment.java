/*
 * Ties a MixPanel.TrackingSupport to the dialog's lifetime: it is started with the activity in
 * onCreate, ended in onDestroy before super, and track forwards events to it.
 */
package com.ralvera.android.ui.fragment.base;

import android.app.DialogFragment;
import android.os.Bundle;

import com.ralvera.android.app.MixPanel;

public class TrackedDialogFragment extends DialogFragment {
	
	private final MixPanel.TrackingSupport trackingSupport = new MixPanel.TrackingSupport();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		trackingSupport.onCreated(getActivity());
	}

	@Override
	public void onDestroy() {
		trackingSupport.onDestroy();
		super.onDestroy();
	}

	public void track(MixPanel.Event event) {
		trackingSupport.track(event);
	}
}
