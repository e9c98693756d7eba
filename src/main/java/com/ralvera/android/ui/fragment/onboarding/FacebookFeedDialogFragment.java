/*
 * Asks in a dialog whether to post to the Facebook timeline. It supplies the title and body
 * resources to FacebookDialogFragment. performAction tracks the answer and passes it to
 * OnBoardingActivity when that activity is the host.
 */
package com.ralvera.android.ui.fragment.onboarding;

import android.app.Activity;

import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.ui.activity.onboarding.OnBoardingActivity;

public class FacebookFeedDialogFragment extends FacebookDialogFragment {

	public static void show(Activity activity) {
		FacebookFeedDialogFragment fragment = new FacebookFeedDialogFragment();
		// Not cancelable, so back or an outside tap cannot dismiss it and the user has to answer.
		fragment.setCancelable(false);
		fragment.show(activity.getFragmentManager(), "facebook_dialog");
	}

	@Override
	protected int getTitleResId() {
		return R.string.facebook_feed_dialog_title;
	}

	@Override
	protected int getBodyResId() {
		return R.string.facebook_feed_dialog_body;
	}

	@Override
	protected void performAction(boolean sendFeed) {
		track(MixPanel.Event.TIMELINE_POST(sendFeed));
		Activity activity = getActivity();
		// Any other host activity gets only the tracking event.
		if (activity instanceof OnBoardingActivity) {
			 ((OnBoardingActivity)activity).askFeedPermissionFacebook(sendFeed);
		}
	}

}
