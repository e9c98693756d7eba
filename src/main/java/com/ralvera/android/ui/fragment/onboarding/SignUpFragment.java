/*
 * Offers email and Facebook sign-up against a server address typed into customServerEdit, and
 * reports the result to a SignUpFragment.Callback. It also acts as its own Facebook callback:
 * loginByFacebook opens a Facebook session, and the received token goes through facebookLogin.
 * facebookLogin informs the address book and then the callback, passing the parsed server URI.
 * Subclasses change texts and tracking by overriding init and the click hooks.
 */
package com.ralvera.android.ui.fragment.onboarding;

import android.app.ActionBar;
import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.Session;
import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.Wiper;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.fragment.base.FacebookFragment;
import com.ralvera.android.ui.onboarding.ServerUriEdit;
import com.ralvera.android.utils.Android;
import com.ralvera.android.utils.facebook.FacebookUtils;
import com.ralvera.utils.CodeStyle;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;

public class SignUpFragment extends FacebookFragment implements FacebookFragment.Callback {

	protected Button emailButton;

	protected Button facebookButton;

	protected TextView signLink;

	protected View footerTip;

	protected ServerUriEdit customServerEdit;

	/**
	 * Checked for null at each use. When it is unset, email and sign-link clicks only track, while
	 * Facebook login still opens a session and informs the address book.
	 */
	protected SignUpFragment.Callback callback;

	protected void init() {
		Activity activity = getActivity();
		ActionBar actionBar = activity.getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getResources().getString(R.string.sign_up));
			actionBar.setHomeButtonEnabled(false);
			actionBar.show();
		}

		emailButton.setText(getString(R.string.connect_to_wiper_sign_up_email));
		facebookButton.setText(getString(R.string.connect_to_wiper_sign_up_facebook));
		signLink.setText(getString(R.string.connect_to_wiper_have_account));
		Android.setViewVisible(footerTip, false);
		// this is not a SignUpFragment.Callback, so the call goes to the inherited setter that
		// takes a FacebookFragment.Callback, registering this fragment as its own Facebook
		// callback.
		setCallback(this);
	}

	//read from custom server edit
	protected void onTextChangesInInputFields() {
		// Both login buttons stay disabled while the server field is blank, since each login path
		// parses that text into a URI.
		boolean serverIsNotBlank = StringUtils.isNotBlank(customServerEdit.getText());
		emailButton.setEnabled(serverIsNotBlank);
		facebookButton.setEnabled(serverIsNotBlank);
	}

	protected void onEmailClick() {
		track(MixPanel.Event.SIGN_UP(MixPanel.Event.RegistrationMethod.EMAIL));
		loginByEmail();
	}

	protected void onFacebookClick() {
		track(MixPanel.Event.REGISTERED(MixPanel.Event.RegistrationMethod.FACEBOOK));
		track(MixPanel.Event.SIGN_UP(MixPanel.Event.RegistrationMethod.FACEBOOK));

		loginByFacebook();
	}

	protected void onSignLinkClicked() {
		track(MixPanel.Event.ATTEMPTED_TO_SIGN_IN);

		if (callback != null) {
			callback.onSignLinkClicked(false);
		}
	}

	// FacebookFragment.Callback

	@Override
	public void onFacebookTokenReceive(Session session) {
		facebookLogin(session, true);

		if (callback != null) {
			callback.onFacebookFinishWizard();
		}
	}

	@Override
	public void onFacebookTokenInvalid() {
		CodeStyle.noop();
	}

	@Override
	public void onFacebookLoginCanceled() {
		CodeStyle.noop();
	}

	protected void loginByEmail() {
		if (callback != null) {
			try {
				// Text that the URI constructor rejects shows the exception in a dialog instead of
				// calling the callback.
				callback.onEmailLogin(getEnteredServerUri());
			} catch (URISyntaxException e) {
				Android.showExceptionDialog(getActivity(), e);
			}
		}
	}

	protected void loginByFacebook() {
		// Being offline only shows a toast; the session is still opened.
		if (!Android.isNetworkAvailable(getActivity())) {
			Wiper.showConnectionLostToast();
		}
		FacebookUtils.openActiveSession(getActivity(), loginCallback);
	}

	protected void facebookLogin(Session session, boolean completeProfile) {
		// The address book gets the session before the callback does, and whether or not a
		// callback is set.
		WiperApplication.getInstance().getAddressBook().onFacebookClientLoggedIn(session);
		if (callback != null) {
			try {
				callback.onFacebookLogin(session, getEnteredServerUri(), completeProfile);
			} catch (URISyntaxException e) {
				Android.showExceptionDialog(getActivity(), e);
			}
		}
	}

	protected URI getEnteredServerUri() throws URISyntaxException {
		// Throws URISyntaxException when the typed text breaks URI syntax, for example text
		// containing a space.
		return new URI(customServerEdit.getText().toString());
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public interface Callback {
		public void onSignLinkClicked(boolean toSignIn);
		public void onFacebookLogin(Session session, URI serverUri, boolean fullProfile);
		public void onFacebookFinishWizard();
		public void onEmailLogin(URI serverUri);
	}
}
