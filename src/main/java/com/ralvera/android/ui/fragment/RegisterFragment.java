/*
 * Drives a sign-up form. It fills the country code, phone number and email fields from the device,
 * and keeps the register button enabled only while the email and server fields are non-blank. On
 * register it parses the server address, checks the email and passes email, combined phone number
 * and server URI to the host's Callback. onViewsCreated needs the view fields already assigned,
 * and it wires editor actions, the country picker click and email suggestions. A code given
 * through setCountryCode is redrawn on each resume, and the last number passed on is kept in a
 * static field.
 */
package com.ralvera.android.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.ralvera.android.R;
import com.ralvera.android.ui.onboarding.ServerUriEdit;
import com.ralvera.android.utils.Android;
import com.ralvera.KeyboardUtils;
import com.ralvera.PhoneNumberHelper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterFragment extends Fragment implements View.OnClickListener
{
	private static final Logger log = LoggerFactory.getLogger(RegisterFragment.class);
	
	private static final String GMAIL_COM_POSTFIX = "gmail.com";
	
	private static final Predicate<String> isGmailPosfix = new Predicate<String>() {
		@Override
		public boolean apply(String email) {
            return email.toLowerCase(Locale.getDefault()).endsWith(GMAIL_COM_POSTFIX);
		}		
	};
	
	public interface Callback
	{
		void onRegisterClicked(String userName, String phone_number, URI serverUri);		
		void onShowCountryPicker();
	}

	protected EditText regionEdit;
	protected AutoCompleteTextView emailEdit;
	protected ServerUriEdit customServerEdit;
	protected Button registerButton;
	protected AutoCompleteTextView phoneEdit;
	
	private final EmailValidator emailValidator = EmailValidator.getInstance();
	
	/**
	 * Set on the first pass so later view rebuilds of this instance don't refocus the email field
	 * or reopen the keyboard.
	 */
	private boolean isKeyboardShown;
	/**
	 * Static, so it outlives this instance and is shared by every RegisterFragment; it is written
	 * only just before the callback is told to register.
	 */
	private static String registeredPhone;
	private Callback callback;
	private String countryCode = "";
	private String nationalPhoneNumber = "";
	
	protected void onViewsCreated() {
		Activity activity = getActivity();
		ActionBar actionBar = activity.getActionBar();
		actionBar.setTitle(getResources().getString(R.string.sign_up));
		actionBar.setHomeButtonEnabled(false);
		actionBar.show();

		// Device lookups fill only empty values, so a code given through setCountryCode or found
		// on an earlier pass is kept.
		if (StringUtils.isEmpty(countryCode)) {
			countryCode = PhoneNumberHelper.getCountryCode(activity);
		}
		setCountryCodeText(countryCode);

		if (StringUtils.isEmpty(nationalPhoneNumber)) {
			nationalPhoneNumber = PhoneNumberHelper.getNationalNumber(PhoneNumberHelper.getPhoneLine(activity));
		}
		phoneEdit.setText(nationalPhoneNumber);
		
    	// One listener serves both fields: the action key on either hides the keyboard and presses
    	// register.
    	KeyboardListener keyboardListener = new KeyboardListener();
    	phoneEdit.setOnEditorActionListener(keyboardListener);
    	customServerEdit.setOnEditorActionListener(keyboardListener);
    	regionEdit.setOnClickListener(this);


    	onTextChangesInInputFields();
		
		List<String> emailsFromAccounts = Android.getEmailsFromAccounts(activity);
    	setDefaultEmail(emailsFromAccounts);
		emailEdit.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line, emailsFromAccounts));
		
		if (!isKeyboardShown) {
			isKeyboardShown = true;			
			emailEdit.requestFocus();
			KeyboardUtils.showKeyboardWhenReady(activity, emailEdit);
		}
	}
	
	/**
	 * Blank codes leave the field untouched; "44" is shown as "+44".
	 */
	private void setCountryCodeText(String countryCode) {
		if (StringUtils.isNotBlank(countryCode)) {
			regionEdit.setText("+" + countryCode);
		}
	}

	private void setDefaultEmail(List<String> emails) {
		if (!emails.isEmpty()) {
			// prefer a gmail address, otherwise take the first one
			String defaultEmailAddress = Iterables.find(emails, isGmailPosfix, emails.get(0));
			emailEdit.setText(defaultEmailAddress);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setCountryCodeText(countryCode);
	}
	
	/**
	 * Only blankness is checked here; the email format is checked on click.
	 */
	protected void onTextChangesInInputFields() {
		registerButton.setEnabled(StringUtils.isNotBlank(emailEdit.getText())
				&& StringUtils.isNotBlank(customServerEdit.getText()));
	}
	
	private URI getEnteredServerUri() throws URISyntaxException {
		return new URI(customServerEdit.getText().toString());
	}
	
	private boolean isValidEmailEntered() {
		CharSequence enteredEmail = emailEdit.getText();
		return StringUtils.isNotBlank(enteredEmail) && emailValidator.isValid(enteredEmail.toString());
	}
	
	private String getPhoneNumberValid() {
		return PhoneNumberHelper.combineNumber(regionEdit.getText().toString(), phoneEdit.getText().toString());
	}
		
	protected void registerClicked() {	
		try {
			// Parsed first, so a malformed URI shows the exception dialog before the email is
			// looked at.
			URI enteredServerUri = getEnteredServerUri();
			
			boolean isEmailValid = isValidEmailEntered();
			
			// With a valid email but no callback it returns quietly and records no phone.
			if (!isEmailValid || callback == null) {
				if (!isEmailValid) {
					Android.showErrorDialog(getActivity(), "Invalid email entered");
				}
				
				return;				
			}
							
			String validPhoneNumber = getPhoneNumberValid();
			registeredPhone = validPhoneNumber;
			
			callback.onRegisterClicked(emailEdit.getText().toString(), validPhoneNumber, enteredServerUri);
		}
		catch (URISyntaxException ex) {
			Android.showExceptionDialog(getActivity(), ex);
		}
	}
	
	private class KeyboardListener extends KeyboardUtils.EditorActionListener
	{
		@Override
		public boolean isActionAccepted(int actionId) {
			KeyboardUtils.hideKeyboard(getActivity());
			registerButton.performClick();
			return true;
		}		
	}
	
	@Override
	public void onClick(View v) {
		callback.onShowCountryPicker();
	}

	public static String getRegisteredPhone() {
		return registeredPhone;
	}
	
	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Only stores the code; it appears on the next onViewsCreated or onResume.
	 */
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
}
