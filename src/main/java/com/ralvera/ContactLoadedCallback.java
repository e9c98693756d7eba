/*
 * Handles the result of a contact lookup future: on success it asks the application navigator to
 * open the chat with the contact's account, passing startFlag, and on failure it shows the
 * exception on the activity.
 */
package com.ralvera;

import com.google.common.util.concurrent.FutureCallback;
import android.app.Activity;

import com.ralvera.android.app.WiperApplication;

final class ContactLoadedCallback implements FutureCallback<Contact> {
	final boolean startFlag,finishFlag;
	final Activity activity;

	ContactLoadedCallback(Activity activity) {
		super();
		startFlag = false;
		finishFlag = false;
		this.activity = activity;
	}

	@Override
	public void onSuccess(final Contact result) {
		WiperApplication.getInstance().navigator.navigateToChatWithFlag(result.getAccount(), startFlag);

		if (finishFlag) activity.finish();
	}

	@Override
	public void onFailure(final Throwable t) {
		AndroidHelpers.showException(activity, t);
	}
}
