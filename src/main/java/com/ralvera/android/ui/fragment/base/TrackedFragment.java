/*
 * Binds a MixPanel.TrackingSupport to attachment instead of creation: onAttach starts it with the
 * activity, onDetach ends it, and track forwards events in between.
 */
package com.ralvera.android.ui.fragment.base;

import android.app.Activity;

import com.ralvera.android.app.MixPanel;

public class TrackedFragment extends WiperFragment implements MixPanel.Trackable {

	private final MixPanel.TrackingSupport trackingSupport = new MixPanel.TrackingSupport();
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		trackingSupport.onCreated(activity);
	}

	@Override
	public void onDetach() {
		trackingSupport.onDestroy();
		super.onDetach();
	}

	@Override
	public void track(MixPanel.Event event) {
		trackingSupport.track(event);
	}
	
}
