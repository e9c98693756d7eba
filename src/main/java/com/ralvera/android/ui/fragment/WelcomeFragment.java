/*
 * Handles the welcome screen's two actions. Each logs a tracking event first, then either opens
 * the terms link in a browser or, when a callback is set, reports acceptance.
 */
package com.ralvera.android.ui.fragment;

import android.net.Uri;

import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.fragment.base.TrackedFragment;

public class WelcomeFragment extends TrackedFragment
{
	public interface Callback
	{
		void onTermsOfServiceAccepted();		
	}

	private Callback callback;
	
	protected void termsOfServiceClicked() {
		track(MixPanel.Event.READ_TERMS_AND_CONDITIONS);
		WiperApplication.openInBrowser(Uri.parse(getResources().getString(R.string.terms_of_service_link)));
	}
	
	protected void acceptClicked() {
		track(MixPanel.Event.ACCEPTED_TERMS_AND_CONDITIONS);
		// Without a callback, acceptance is only tracked.
		if (callback != null) {
			callback.onTermsOfServiceAccepted();
		}
	}

	public Callback getCallback() {
		return callback;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}
}
