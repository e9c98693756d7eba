/*
 * Entry activity that routes on start: to onboarding when there is no current session, to the link
 * handler when a URI is pending, and to the people screen otherwise. A URI taken from the
 * launching intent is blanked out of that intent and kept in pendingUri until handleLaunch
 * dispatches it. A login result comes back through onActivityResult, which either runs the routing
 * again or closes the activity.
 */
package com.ralvera.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.ralvera.IntentUris;
import com.ralvera.OptionalUtils;
import com.ralvera.WiperLink;
import com.ralvera.WiperClient2;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.onboarding.activity.OnBoardingActivity;
import com.ralvera.android.ui.util.activity.WiperActivity;
import com.ralvera.core.connection.wiper.session.WiperSessionFSM;

public class LauncherActivity extends WiperActivity {

	/**
	 * Holds a URI that has been read but not yet handled; handleLaunch clears it when it
	 * dispatches the link.
	 */
	private Optional<Uri> pendingUri = Optional.absent();


	/**
	 * With a URI, SINGLE_TOP and CLEAR_TOP reuse an existing launcher on top of the task instead
	 * of stacking a new one, and the URI becomes the intent data.
	 */
	public static Intent createIntent(Context context, Uri uri) {
		Optional<Uri> uriOpt = Optional.of(uri);

		Intent intent = new Intent(context, LauncherActivity.class);

		// set the flags
		int flags = uriOpt.isPresent() ? Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP : 0;
		intent.setFlags(flags);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		if (uriOpt.isPresent()) {
			intent.setData(uriOpt.get());
		}

		return intent;
	}


	private void handleLaunch() {
		WiperClient2 client = WiperApplication.getInstance().getCurrentSession();
		// A URI still on the intent takes precedence over the stored one.
		Optional<Uri> intentUri = resolveIntentUri().or(pendingUri);
		// The session state is read only for the log line below.
		final WiperSessionFSM.State sessionState = client == null
				? null : client.api.getConnectionControl().getSessionFsm().getCurrentState();

		logger.info("Wiper client instance was {}, it's state = {}", client, sessionState);
		// The link and main-screen branches finish this activity; the onboarding branch leaves it
		// open.
		if (client == null) {
			logger.info("Launching login activity");
			OnBoardingActivity.start(this);
			overridePendingTransition(R.anim.nothing, R.anim.nothing);
		} else if (intentUri.isPresent()) {
			Uri uri = intentUri.get();
			logger.info("Handling uri: [{}]", uri);
			// Cleared before dispatch so that a later handleLaunch does not handle the same link
			// again.
			pendingUri = Optional.absent();

			navigator.linkHandler.handleLink(WiperLink.parse(uri.toString()));
			overridePendingTransition(R.anim.slide_down_enter, R.anim.slide_down_exit);
			finish();
		} else {
			logger.info("Launching main activity");

			navigator.openPeople();
			finish();
		}
	}


	private Optional<Uri> resolveIntentUri() {
		final Intent intent = getIntent();

		// IntentUris decides what counts as the intent's URI; a null intent gives absent.
		final Optional<Uri> intentUri = intent == null ? Optional.<Uri>absent() : IntentUris.extractUri(this, intent);

		// The intent is blanked once its URI is taken. A second call on the same intent then
		// extracts Uri.EMPTY, which the filter below turns into absent.
		if (intentUri.isPresent()) {
			intent.setAction("");
			intent.setData(Uri.EMPTY);
		}

		return OptionalUtils.filterOptional(intentUri, Predicates.not(Predicates.equalTo(Uri.EMPTY)));
	}


	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		logger.debug("onActivityResult(req = {}, res = {}, data = {})", requestCode, resultCode, data);

		// The login request is the one this activity waits for; any result other than OK closes it.
		if (requestCode == UIConstants.LOGIN_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				// handleLaunch runs again once login reports OK, then a slide transition is
				// applied.
				handleLaunch();
				overridePendingTransition(R.anim.slide_down_enter, R.anim.slide_down_exit);
			} else {
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		pendingUri = resolveIntentUri();
		logger.info("LauncherActivity started with intent: {}, uri: {}", intent, pendingUri);

		handleLaunch();
	}


	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);

		// The earlier pending URI is kept when the intent yields none.
		pendingUri = resolveIntentUri().or(pendingUri);
	}


}
