/*
 * PIN entry screen that confirms a registration. onViewsCreated sets the action bar, shows the
 * email given through setRegEmail, sets the submit button state and focuses the PIN field with the
 * keyboard. The view fields are protected and not assigned here, so they must be set before
 * onViewsCreated or onPinChanged runs. setRegEmail must also run before onViewsCreated for the
 * email to appear. Submitting passes the trimmed PIN to the callback. tryAgain asks for
 * confirmation before asking the callback to restart registration.
 */
package com.ralvera.android.ui.fragment.onboarding;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.ui.fragment.base.TrackedFragment;
import com.ralvera.KeyboardUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfirmRegistrationFragment extends TrackedFragment {

	@SuppressWarnings("UnusedDeclaration")
	private static final Logger log = LoggerFactory.getLogger(ConfirmRegistrationFragment.class);
	
	private Callback callback;
    protected TextView email;
	protected Button submitPinButton;
	protected EditText pinEdit;
	private String regEmail;
	
	
	protected void onViewsCreated() {
		Activity activity = getActivity();
		ActionBar actionBar = activity.getActionBar();
		actionBar.setTitle(getResources().getString(R.string.verify));
		actionBar.setHomeButtonEnabled(false);
		actionBar.show();

		// A null email leaves the email view's text unchanged.
		setEmail(regEmail);

        // Runs once at setup, so an empty PIN field starts with submit disabled.
        onPinChanged();
		
		pinEdit.setOnEditorActionListener(new KeyboardListener());
		pinEdit.requestFocus();
		
		KeyboardUtils.showKeyboardWhenReady(activity, pinEdit); // when layout built
	}

    public void reset() {
        // The null check lets reset be called before the views are bound.
        if (pinEdit != null) {
            pinEdit.setText("");
        }
    }

	private void setEmail(String regEmail) {
        if (regEmail != null) {
		    email.setText(regEmail);
        }
	}
	
	protected void onPinChanged() {
		// " 12 " trims to "12" and enables the button; "   " trims to "" and disables it.
		submitPinButton.setEnabled(StringUtils.isNotEmpty(StringUtils.trimToEmpty(pinEdit.getText().toString())));
	}
	
	protected void submitPinClicked() {
		if (callback != null) {
			callback.onPinSubmitted(StringUtils.trimToEmpty(pinEdit.getText().toString()));
		}
	}
	
	protected void tryAgain() {
		new AlertDialog.Builder(getActivity())
				.setMessage(R.string.retry_registration)
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the cancel choice is tracked here. The confirm choice is left to
						// the callback.
						track(MixPanel.Event.RETRY_REGISTER_CANCEL_CLICKED);
						dialog.dismiss();
					}
				})
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog is dismissed even when no callback is set.
						if (callback != null) {
							callback.onRetryRegistrationClicked();
						}
						dialog.dismiss();
					}
				})
				.create()
				.show();
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		// An exception from the base save is logged and not rethrown, so saving state cannot crash
		// the host here.
		try {
			super.onSaveInstanceState(state);
		} catch (Exception ex) {
			log.error("Failure on SaveInstanceState {}", ex);
		}
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void setRegEmail(String regEmail) {
		this.regEmail = regEmail;
	}


	private class KeyboardListener extends KeyboardUtils.EditorActionListener {
		
		@Override
		public boolean isActionAccepted(int actionID) {
			KeyboardUtils.hideKeyboard(getActivity());
			if (submitPinButton.isEnabled()) {
				submitPinButton.performClick();
			}
			
			return true;
		}
		
	}
	
	
	public interface Callback {
		void onPinSubmitted(String pinCode);
		void onRetryRegistrationClicked();
	}
	
}
