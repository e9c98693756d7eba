/*
 * Reuses the sign-up screen for signing in. init replaces the parent's setup with sign-in texts
 * and a visible footer tip, and the overrides change which analytics events are sent. A Facebook
 * token leads to facebookLogin without profile completion and, unlike sign-up, with no
 * onFacebookFinishWizard call.
 */
package com.ralvera.android.ui.fragment.onboarding;

import android.app.ActionBar;
import android.app.Activity;

import com.facebook.Session;
import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.utils.Android;

public class SignInFragment extends SignUpFragment {

	@Override
	protected void init() {
		Activity activity = getActivity();
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getResources().getString(R.string.sign_in));
			actionBar.setHomeButtonEnabled(false);
			actionBar.show();
		}

		emailButton.setText(getString(R.string.connect_to_wiper_sign_in_email));
		facebookButton.setText(getString(R.string.connect_to_wiper_sign_in_facebook));
		signLink.setText(getString(R.string.connect_to_wiper_have_no_account));
		Android.setViewVisible(footerTip, true);
		setCallback(this);
	}

	@Override
	protected void onEmailClick() {
		track(MixPanel.Event.SIGN_IN(MixPanel.Event.SignInMethod.EMAIL));
		loginByEmail();
	}

	@Override
	protected void onFacebookClick() {
		track(MixPanel.Event.REGISTERED(MixPanel.Event.RegistrationMethod.FACEBOOK));
		track(MixPanel.Event.SIGN_IN(MixPanel.Event.SignInMethod.FACEBOOK));
		loginByFacebook();
	}

	@Override
	protected void onSignLinkClicked() {
		track(MixPanel.Event.ABANDONED_TO_SIGN_IN);

		if (callback != null) {
			// Passes true where the sign-up screen passes false, so the callback can tell which
			// screen the link was tapped on.
			callback.onSignLinkClicked(true);
		}
	}

	@Override
	public void onFacebookTokenReceive(Session session) {
		facebookLogin(session, false);
	}
}
