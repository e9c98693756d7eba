/*
 * Collects a verification PIN and reports it, or a request to restart registration, to a
 * host-supplied Callback. After the view fields are bound, onViewsCreated is expected to run: it
 * configures the action bar, shows the email passed earlier through setRegEmail, syncs the submit
 * button and opens the keyboard on the PIN field. Each keystroke re-runs onPinChanged. The
 * keyboard action clicks the submit button, which leads to submitPinClicked, and tryAgain asks for
 * confirmation before calling back.
 */
package com.ralvera.android.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.ui.fragment.base.TrackedFragment;
import com.ralvera.KeyboardUtils;

import org.apache.commons.lang3.StringUtils;

public class ConfirmRegistrationFragment extends TrackedFragment {

    private Callback callback;

    public interface Callback {
        void onPinSubmitted(String pin);
        void onRetryRegistrationClicked();
    }

    protected EditText pinEdit;

    protected Button submitPinButton;

    protected TextView email;


    protected void onViewsCreated() {

        // Configure ActionBar
        Activity activity = getActivity();
        ActionBar actionBar = activity.getActionBar();
        actionBar.setTitle(getResources().getString(R.string.verify));
        actionBar.setHomeButtonEnabled(false);
        actionBar.show();

        // regEmail must be set before the views exist for the address to appear. A null value
        // leaves the email view as the layout defines it.
        setEmail(regEmail);

        // Runs once up front so the button starts disabled while the field is empty.
        onPinChanged();
        pinEdit.setOnEditorActionListener(new KeyboardListener());
        pinEdit.requestFocus();
        KeyboardUtils.showKeyboardWhenReady(activity, pinEdit);
    }

    public void reset() {

        // Guards calls made before the views are bound. Clearing the text also disables the submit
        // button through the text watcher.
        if (pinEdit != null) {
            pinEdit.setText("");
        }
    }

    private String regEmail;

    public void setRegEmail(String regEmail) {
        this.regEmail = regEmail;
    }

    private void setEmail(String email) {

        if (email != null) {
            this.email.setText(email);
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    private class KeyboardListener extends KeyboardUtils.EditorActionListener {

        @Override
        public boolean isActionAccepted(int actionId) {
            KeyboardUtils.hideKeyboard(getActivity());
            if (submitPinButton.isEnabled()) {
                submitPinButton.performClick();
            }
            return true;
        }
    }

    protected void onPinChanged() {
        // Blank input counts as empty: a PIN of three spaces trims to the empty string and
        // disables the button.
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
                public void onClick(DialogInterface dialogInterface, int i) {
                    track(MixPanel.Event.RETRY_REGISTER_CANCEL_CLICKED);
                    dialogInterface.dismiss();
                }
            })
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (callback != null) {
                        callback.onRetryRegistrationClicked();
                    }

                    dialogInterface.dismiss();
                }
            })
            .create().show();
    }
}
