/*
 * Shows a non-cancelable Facebook invite prompt and acts on the user's answer. The title and body
 * come from string resources that this class supplies to the FacebookDialogFragment parent. The
 * parent decides when performAction runs. This class stores the answer, sends the bulk invite on a
 * yes, and records analytics events either way.
 */
package com.ralvera.android.ui.fragment.onboarding;

import android.app.Activity;

import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.WiperApplication;

public class FacebookInviteDialogFragment extends FacebookDialogFragment {

	public static void show(Activity activity) {
		FacebookInviteDialogFragment dialog = new FacebookInviteDialogFragment();
		// Not cancelable, so back presses and taps outside the dialog do not dismiss it.
		dialog.setCancelable(false);
		dialog.show(activity.getFragmentManager(), "facebook_dialog");
	}

	@Override
	protected int getTitleResId() {
		return R.string.facebook_invite_dialog_title;
	}

	@Override
	protected int getBodyResId() {
		return R.string.facebook_invite_dialog_body;
	}

	@Override
	protected void performAction(boolean positiveButtonClicked) {
		WiperApplication app = WiperApplication.getInstance();
		app.getSettings().setFacebookInvite(positiveButtonClicked);

		if (positiveButtonClicked) {
			app.getAddressBook().getFacebookContactsSource().sendInvite();
			track(MixPanel.Event.FACEBOOK_INVITE(MixPanel.Event.FacebookInviteResult.OK));
			track(MixPanel.Event.INVITED_USER(MixPanel.Event.InvitationSource.FACEBOOK_BULK, MixPanel.Event.InvitationMethod.FACEBOOK));
		} else {
			track(MixPanel.Event.FACEBOOK_INVITE(MixPanel.Event.FacebookInviteResult.CANCEL));
		}
	}
}
