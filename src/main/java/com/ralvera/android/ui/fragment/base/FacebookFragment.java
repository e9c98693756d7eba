/*
 * Forwards each fragment lifecycle event to the Facebook SDK's UiLifecycleHelper and turns two
 * kinds of SDK results into calls on one Callback. checkToken sends an asynchronous "me" Graph
 * request, and its answer arrives in UserCallback. loginCallback is protected so subclasses can
 * pass it to a Session, which then reports an opened session or a cancelled login. Both inner
 * callbacks do nothing while no Callback is set. The helper is created in onCreate, so every later
 * lifecycle override depends on that having run.
 */
package com.ralvera.android.ui.fragment.base;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.ralvera.android.ui.fragment.onboarding.FacebookInviteDialogFragment;
import com.ralvera.android.utils.facebook.FacebookUtils;

public class FacebookFragment extends TrackedFragment {

	private UiLifecycleHelper uiHelper;

	private final UserCallback userCallback = new UserCallback();
	protected final LoginStatusCallback loginCallback = new LoginStatusCallback();
	
	private Callback callback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The helper gets no status callback of its own, so login progress reaches this fragment
		// only through loginCallback wherever a subclass registers it.
		uiHelper = new UiLifecycleHelper(getActivity(), null);
		uiHelper.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passing the result to the helper lets the SDK finish a login flow that returned from
		// another activity.
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		uiHelper.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		uiHelper.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		uiHelper.onSaveInstanceState(state);
		super.onSaveInstanceState(state);
	}

	/**
	 * Returns at once. The token is judged valid only if fetching the current user succeeds, and
	 * the verdict comes later through UserCallback.
	 */
	protected void checkToken(final Session session) {
		Request getMe = Request.newMeRequest(session, userCallback);
		getMe.executeAsync();		
	}
	
	protected void askInviteFacebookFriends() {
		FacebookInviteDialogFragment.show(getActivity());
	}
	
	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	
	
	public interface Callback {
		void onFacebookTokenReceive(Session session);
		void onFacebookTokenInvalid();
		void onFacebookLoginCanceled();
	}
	
	
	private class UserCallback implements Request.GraphUserCallback {
		@Override
		public void onCompleted(GraphUser user, Response response) {
			if (callback == null) {
				return;
			}

			// Three outcomes: a user with no error reports the token, or reports it invalid if the
			// request carries no session; any error logs out and reports invalid; no error with a
			// null user reports nothing.
			if (response.getError() == null && user != null) {
				final Session session = response.getRequest().getSession();
				
				if (session == null) {
					callback.onFacebookTokenInvalid();
				} else {
					callback.onFacebookTokenReceive(session);
				}
			} else if (response.getError() != null) {
				log.error("Facebook login error: {}", response.getError().toString());
				// Logout runs before the callback, so the callback is notified after the logout
				// call returns.
				FacebookUtils.facebookLogout(getActivity());
				callback.onFacebookTokenInvalid();
			}
		}
	}
	
	private class LoginStatusCallback implements Session.StatusCallback {
		@Override
		public void call(final Session session, SessionState state, Exception exception) {
			if (callback == null) {
				return;
			}
			
			// In both handled cases the listener removes itself, so it reports at most once per
			// session. Intermediate states such as opening leave it registered and silent.
			if (session.isOpened()) {
				session.removeCallback(this);
				callback.onFacebookTokenReceive(session);
			} else if (exception instanceof FacebookOperationCanceledException) {
				session.removeCallback(this);
				callback.onFacebookLoginCanceled();
			}
		}

	}
	

}
