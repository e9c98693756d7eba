/*
 * Two-step email confirmation. An entry fragment takes the address; if it changed, it is saved and
 * a code is requested, while an unchanged address only requests a new code. A PIN fragment then
 * sends the code, and success cancels the email reminder and finishes with RESULT_OK. Every
 * fragment switch goes through showFragment, which defers switches while the activity is paused.
 * Server error codes become messages through the two static mappers, and every network callback
 * runs on the main thread executor.
 */
package com.ralvera.android.ui.contacts.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.google.common.base.Optional;
import com.ralvera.UiUtils;
import com.ralvera.AndroidHelpers;
import com.ralvera.CurrentUser;
import android.support.v4.app.FragmentTransaction;
import com.google.common.util.concurrent.FutureCallback;
import com.ralvera.Futures;
import com.ralvera.GeneralUtils;
import com.ralvera.KeyboardUtils;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.MainThreadExecutor;
import com.ralvera.PinEntryFragment;
import com.ralvera.ProgressDialogFragment;
import com.ralvera.StringUtils2;
import com.ralvera.TextInputFragment;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.util.activity.WiperActivity;
import com.ralvera.core.connection.WiperApiException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public class ConfirmEmailActivity extends WiperActivity implements PinEntryFragment.PinEntryListener, TextInputFragment.OnSubmitListener {

	private final static Logger logger = LoggerFactory.getLogger(ConfirmEmailActivity.class);

	private final TextInputFragment emailEntryFragment = TextInputFragment.create();
	final PinEntryFragment verifyFragment = PinEntryFragment.create();

	/**
	 * Read once when the activity is constructed; later changes to the current user are not seen.
	 */
	private final Optional<CurrentUser> account = UiUtils.getCurrentUser();

	///////////////////// Intent Args ///////////////////////////////////////////////////////////////
	protected boolean autoSetEmail;

	/**
	 * The fragment on screen. Callbacks compare it by identity with the two fragment fields to
	 * decide where the flow is.
	 */
	private Fragment currentFragment;
	/**
	 * Only the last switch requested while paused is kept: asking for verify and then entry during
	 * one pause shows only entry on resume.
	 */
	private Optional<Fragment> pendingFragment = Optional.absent();
	private boolean paused;

	// Maps server error codes of the email submission to messages
	public static String getEmailErrorMessage(final Context context, final WiperApiException exception) {
		// For example, code 117 yields error_forbidden; any code not listed gives
		// internal_server_error.
		switch (exception.getError().code) {
			case 105:
				return context.getString(R.string.incorrect_email);
			case 117:
				return context.getString(R.string.error_forbidden);
			default:
				return context.getString(R.string.internal_server_error);
		}
	}

	// Maps server error codes of the code verification to messages
	public static String getCodeErrorMessage(final Context context, final WiperApiException exception) {
		// Code 127 is also special-cased in requestVerification, which sends the user back to
		// email entry.
		switch (exception.getError().code) {
			case 110:
				return context.getString(R.string.error_forbidden);
			case 125:
				return context.getString(R.string.token_not_found);
			case 126:
				return context.getString(R.string.token_expired);
			case 127:
				return context.getString(R.string.token_attempts_limit);
			case 128:
				return context.getString(R.string.incorrect_code);
			default:
				return context.getString(R.string.internal_server_error);
		}
	}

	// region Fragment transactions
	private void showFragment(final Fragment fragment) {
		// A null request while paused becomes absent and is dropped on resume.
		if (paused) {
			pendingFragment = Optional.fromNullable(fragment);
			return;
		}
		// Asking for the fragment already shown does nothing, so duplicate switch requests are
		// harmless.
		if (currentFragment == fragment)
			return;
		final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		if (currentFragment != null) {
			KeyboardUtils.hideKeyboard(this);
			fragmentTransaction.remove(currentFragment);
		}
		currentFragment = fragment;
		if (fragment != null) {
			// A null fragment just removes the current one and leaves the container empty.
			fragmentTransaction.add(R.id.content, fragment);
		}
		fragmentTransaction.commit();
	}

	// endregion

	// region Email entry
	@Override
	public final void onSubmit(final String email) {
		// Without a current user the flow cannot go on, so the activity closes.
		if (!account.isPresent()) {
			finish();
			return;
		}
		final CurrentUser currentUser = account.get();
		if (StringUtils2.areEqual(currentUser.getEmail(), email)) { // Email unchanged: only request a new code
			onRetryRequested();
			return;
		}
		// The new email goes through setEmail; the next step reads it back with getEmail().
		final ListenableFuture<Void> emailUpdate = Futures.transform(currentUser.setEmail(email), GeneralUtils.NullVoidFunction.instance);
		ProgressDialogFragment.showWithResources(this, R.string.please_wait, R.string.please_wait, emailUpdate);

		Futures.addCallback(emailUpdate, new FutureCallback<Void>() {
			@Override
			public void onSuccess(final Void result) {
				// This requests the code and then switches to verify. If the code request's own
				// callback later sees verify already shown, it does not switch again, and
				// showFragment would ignore a repeat anyway.
				onRetryRequested();
				verifyFragment.email = currentUser.getEmail();
				showFragment(verifyFragment);
			}

			@Override
			public void onFailure(final Throwable t) {
				Context context = ConfirmEmailActivity.this;
				// API errors are mapped by code; any other failure shows the generic server error.
				if (t instanceof WiperApiException) {
					AndroidHelpers.showError(context, getEmailErrorMessage(context, (WiperApiException) t));
				} else {
					AndroidHelpers.showError(context, context.getString(R.string.internal_server_error));
				}
			}
		}, MainThreadExecutor.getInstance());
	}

	@Override
	public final ListenableFuture<Void> requestVerification(final String code) {
		final ListenableFuture<Void> future;
		if (account.isPresent()) {
			future = account.get().confirmEmail(code);
			ProgressDialogFragment.showWithResources(this,
					R.string.email_add_verification, R.string.please_wait, future);
			Futures.addCallback(future, new FutureCallback<Void>() {
				@Override
				public void onSuccess(final Void result) {
					WiperApplication.getInstance().cancelEmailReminder();
					setResult(RESULT_OK);
					finish();
				}

				@Override
				public void onFailure(final Throwable t) {
					logger.error("Failure on submit email: ", t);
					if (t instanceof WiperApiException) {
						WiperApiException error = (WiperApiException) t;
						AndroidHelpers.showError(ConfirmEmailActivity.this,
								getCodeErrorMessage(ConfirmEmailActivity.this, error));
						// Too many attempts: start over with the email entry
						if (error.getError().code == 127) {
							showFragment(emailEntryFragment);
						}
					} else {
						AndroidHelpers.showError(ConfirmEmailActivity.this,
								getString(R.string.internal_server_error));
					}
				}
			}, MainThreadExecutor.getInstance());
		} else {
			future = Futures.immediateVoidFuture();
		}
		return future;
	}

	@Override
	public final void onRetryRequested() {
		if (account.isPresent()) {
			final CurrentUser currentUser = account.get();
			final ListenableFuture<Void>
					future = Futures.transform(currentUser.requestEmailCode(currentUser.getEmail()), GeneralUtils.NullVoidFunction.instance);
			ProgressDialogFragment.showWithResources(this,
					R.string.email_add_request_code, R.string.please_wait, future);
			Futures.addCallback(future, new FutureCallback<Void>() {
				@Override
				public void onSuccess(final Void result) {
					if (currentFragment == emailEntryFragment) {
						verifyFragment.email = currentUser.getEmail();
						showFragment(verifyFragment);
					}
				}

				@Override
				public void onFailure(final Throwable t) {
					logger.error("Failure on submit email: ", t);
					if (t instanceof WiperApiException) {
						AndroidHelpers.showError(ConfirmEmailActivity.this,
								getCodeErrorMessage(ConfirmEmailActivity.this, (WiperApiException) t));
					} else {
						AndroidHelpers.showError(ConfirmEmailActivity.this,
								getString(R.string.internal_server_error));
					}
				}
			}, MainThreadExecutor.getInstance());
		}
	}

	@Override
	public void onBackPressed() {
		// Back from verify returns to email entry and restores its title. From anywhere else the
		// activity finishes with RESULT_OK, even when no code was confirmed.
		if (currentFragment == verifyFragment) {
			final ActionBar actionBar = getSupportActionBar();
			actionBar.setTitle(R.string.email_add_header);
			showFragment(emailEntryFragment);
		} else {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before the deferred switch, or showFragment would defer it again.
		paused = false;
		if (pendingFragment.isPresent()) {
			showFragment(pendingFragment.get());
			pendingFragment = Optional.absent();
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.color.transparent);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Listeners are set before either fragment is shown, so their first events reach this
		// activity.
		verifyFragment.setListener(this);
		emailEntryFragment.listener = this;
		// The entry field starts with the current email, or "" when there is no user.
		emailEntryFragment.initialText =
				account.isPresent() ? account.get().getEmail() : "";
		// autoSetEmail, which the subclass reads from the intent before calling this method, skips
		// email entry and opens straight on verification.
		if (autoSetEmail) {
			showFragment(verifyFragment);
		} else {
			showFragment(emailEntryFragment);
		}

	}
}
