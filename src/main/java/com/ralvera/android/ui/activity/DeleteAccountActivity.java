/*
 * Runs the account deletion flow: the user confirms in a dialog, the delete request goes to the
 * server through the client's connection controller, and a progress dialog is shown for the same
 * future. The callback runs on the application executor and branches on the server's answer. True
 * ends the local session, removes the stored account, records an analytics event and restarts at
 * onboarding. False or an exception shows an error dialog and leaves the user on this screen.
 */
package com.ralvera.android.ui.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.account.AccountController;
import com.ralvera.android.ui.activity.base.WiperActivity;
import com.ralvera.android.ui.activity.onboarding.OnBoardingActivity_;
import com.ralvera.android.ui.fragment.ProgressDialogFragment;
import com.ralvera.android.utils.Android;
import com.ralvera.client.WiperClient;

import javax.annotation.ParametersAreNonnullByDefault;

public class DeleteAccountActivity extends WiperActivity {

	/**
	 * A single listener instance serves the delete button of every confirmation dialog this
	 * activity builds.
	 */
	private final DeleteAccountListener deleteAccountListener = new DeleteAccountListener();


	protected void initialize() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setIcon(R.drawable.ic_tab_settings);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	protected void homeClicked() {
		onBackPressed();
	}

	protected void onDeleteAccountClick() {
		new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_launcher)
			.setMessage(R.string.permanent_delete_account_warning)
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(R.string.delete, deleteAccountListener)
			.create()
			.show();
	}

	/**
	 * Called only after the server answered true. The local session is ended and the account
	 * removed before the activity stack is cleared and onboarding is started.
	 */
	private void handleDeleteAccount() {
		WiperApplication.getInstance().loggedOut();
		final AccountController accountController = new AccountController(WiperApplication.getInstance());
		accountController.tryRemoveCurrentAccount();

		track(MixPanel.Event.DELETED_ACCOUNT);
		// Clearing the existing activities before starting onboarding leaves onboarding as the
		// screen shown after deletion.
		WiperApplication.getInstance().clearActivityStack();
		startActivity(new Intent(this, OnBoardingActivity_.class));
	}

	private class DeleteAccountListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			final WiperApplication application = WiperApplication.getInstance();
			final WiperClient client = application.getWiperClient();

			// The future's value is the server's answer: true means deleted. A false value and a
			// failed future both end in the same error dialog.
			final ListenableFuture<Boolean> deleteAccountResult = client.getContext().getConnectionController().deleteAccount();

			// The progress dialog is handed the same future that the callback below waits on.
			ProgressDialogFragment.show(DeleteAccountActivity.this, R.string.delete_account, R.string.deleting_account, deleteAccountResult);

			// The callback runs on the application's executor, the same MainThreadExecutor type
			// that ExpandedPlayerActivity uses for UI work, so dialogs and activity starts happen
			// on the main thread.
			Futures.addCallback(deleteAccountResult, new FutureCallback<Boolean>() {
				@Override
				@ParametersAreNonnullByDefault
				public void onSuccess(Boolean result) {
					if (result)
						handleDeleteAccount();
					else
						Android.showErrorDialog(DeleteAccountActivity.this, getString(R.string.failed_to_delete_account));
				}

				@Override
				public void onFailure(Throwable t) {
					Android.showErrorDialog(DeleteAccountActivity.this, getString(R.string.failed_to_delete_account));
				}
			}, application.getExecutor());
		}
	}

}
