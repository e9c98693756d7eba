/*
 * Lets the user choose a username. setupUsernameField configures the input with a 5 to 30
 * character range, a pattern and an asynchronous server check, and ties the save button's enabled
 * state to the field's validity. submitUsername lowercases the name, sends it for the current user
 * and shows a progress dialog. The activity then finishes with RESULT_OK on success, or with no
 * result set on failure. usernameField and saveButton must be assigned before setupUsernameField
 * runs, as AddUsernameActivity_ does in onViewChanged.
 */
package com.ralvera.android.ui.contacts.profile;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.Button;

import com.google.common.base.Optional;
import com.ralvera.UiUtils;
import com.ralvera.CurrentUser;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.base.Function;
import com.ralvera.Futures;
import com.ralvera.GeneralUtils;
import com.ralvera.core.connection.WiperApiConnection;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.ProgressDialogFragment;
import com.ralvera.ViewUtils;
import com.ralvera.WiperClient;
import com.ralvera.WiperClient2;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.onboarding.view.ValidatedEditText;
import com.ralvera.android.ui.util.activity.WiperActivity;
import com.ralvera.core.protocol.request.account.Check;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public class AddUsernameActivity extends WiperActivity implements ValidatedEditText.Callback {

	private static final Logger logger = LoggerFactory.getLogger(AddUsernameActivity.class);
	/**
	 * Stateless, so one shared instance serves every check.
	 */
	private static final AlreadyInUseMapper ALREADY_IN_USE_FUNCTION = new AlreadyInUseMapper();

	protected ValidatedEditText usernameField;
	protected Button saveButton;

	/**
	 * Finishes without setting a result, so the caller receives the default canceled result.
	 */
	@Override public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.color.transparent);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Both view fields must already be assigned, otherwise the calls below throw
	 * NullPointerException.
	 */
	protected final void setupUsernameField() {
		usernameField.setCallback(this);
		usernameField.setNextFocusDown(R.id.save_button);
		usernameField.setHint(R.string.username_add_hint);
		usernameField.setMinInput(5);
		usernameField.setMaxLength(30);

		final Resources resources = getResources();
		// The quantity and the format argument are both 5 to match setMinInput(5), so changing the
		// minimum means changing all three.
		usernameField.setShortInputError(resources.getQuantityString(R.plurals.username_too_short,
				5, 5));
		usernameField.setBusyIdentifierError(getString(R.string.username_unavailable));
		usernameField.setInvalidInputError(getString(R.string.username_invalid));
		usernameField.setValidationPattern(UiUtils.usernamePattern);

		final WiperClient session = WiperApplication.getInstance().getCurrentSession();
		usernameField.setValidationFunction(new UsernameValidator(session));
		// Sets the button state at once, so it matches the field's validity before any edit.
		updateSaveButton();
	}

	@Override
	public final void onValidityChanged() {
		updateSaveButton();
	}

	private void updateSaveButton() {
		ViewUtils.setEnabledView(saveButton, usernameField.isValid());
	}

	/**
	 * If the field is invalid or there is no current user, nothing is sent and the field shows its
	 * validation result instead.
	 */
	protected final void submitUsername() {
		final Optional<CurrentUser> accountOptional = UiUtils.getCurrentUser();

		if (usernameField.isValid() && accountOptional.isPresent()) {
			final ListenableFuture<Void> submitFuture = Futures.transform(accountOptional.get().setUsername(
					usernameField.getText().toLowerCase(Locale.US)), GeneralUtils.NullVoidFunction.instance);
			ProgressDialogFragment.showWithResources(this, R.string.please_wait, R.string.username_add_process, submitFuture);
			Futures.addCallback(submitFuture, new FutureCallback<Void>() {
				@Override
				public void onSuccess(final Void result) {
					setResult(RESULT_OK);
					finish();
				}

				@Override
				public void onFailure(final Throwable t) {
					// Still finishes, but leaves the result unset, so the caller sees the screen
					// as canceled.
					logger.error("Failure on set username ", t);
					finish();
				}
			});
		} else {
			usernameField.showValidationResult();
		}
	}

	/**
	 * Raw Function: casts its input to Check.CheckResult and returns the boxed isAlreadyInUse
	 * flag; any other input type throws ClassCastException.
	 */
	static final class AlreadyInUseMapper implements Function {

		@Override
		public Object apply(final Object input) {
			return ((Check.CheckResult)input).isAlreadyInUse();
		}
	}

	/**
	 * For each string, sends a Check.username request over the session's API connection and
	 * returns a future of whether that name is already in use.
	 */
	static final class UsernameValidator implements Function {
		private final WiperClient2 service;

		UsernameValidator(final WiperClient2 service) {
			this.service = service;
		}

		@Override
		public Object apply(final Object input) {
			final String str = (String) input;
			final WiperApiConnection.Request<Check.CheckResult> usernameCheck = Check.username(str);

			final ListenableFuture<Check.CheckResult> checkResult =
					service.api.getWiperApiConnection().executeRequest(usernameCheck);

			return Futures.transform(checkResult, ALREADY_IN_USE_FUNCTION);
		}
	}
}
