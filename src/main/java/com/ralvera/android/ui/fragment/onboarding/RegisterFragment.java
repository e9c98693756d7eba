/*
 * Collects an email and a phone number, split into a country code and a national part, and passes
 * them to a Callback on registration. onViewsCreated prefills the fields from the device's
 * accounts and phone line, keeping any code given earlier through setCountryCode. The region field
 * only asks the callback to show a country picker; the chosen code comes back through
 * setCountryCode and is shown again in onResume.
 */
package com.ralvera.android.ui.fragment.onboarding;

import android.app.ActionBar;
import android.app.Activity;
import android.net.Uri;
import android.text.InputFilter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.fragment.base.TrackedFragment;
import com.ralvera.android.utils.Android;
import com.ralvera.NoWhitespaceFilter;
import com.ralvera.KeyboardUtils;
import com.ralvera.PhoneNumberHelper;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterFragment extends TrackedFragment implements View.OnClickListener {

	private static final Logger log = LoggerFactory.getLogger(RegisterFragment.class);

	protected Button registerButton;

	protected AutoCompleteTextView emailEdit;

	protected EditText regionEdit;

	protected AutoCompleteTextView phoneEdit;

	private static final InputFilter[] emailInputFilters = new InputFilter[] {new NoWhitespaceFilter()};
	private final EmailValidator emailValidator = EmailValidator.getInstance();
	/**
	 * Empty means not yet known. Once it is set, either by the setter or by the first lookup,
	 * onViewsCreated keeps it instead of reading the device again.
	 */
	private String countryCode = StringUtils.EMPTY;
	private String nationalPhoneNumber = StringUtils.EMPTY;
	/**
	 * Per instance, so the keyboard is forced open only the first time onViewsCreated runs on this
	 * fragment.
	 */
	private boolean isKeyboardShown;

	private Callback callback;

	/**
	 * Static, so it outlives this fragment and is shared by all instances. It is set only when a
	 * valid email reaches the callback.
	 */
	private static String registeredPhone;

	protected void onViewsCreated() {
		Activity activity = getActivity();
		ActionBar actionBar = activity.getActionBar();
		actionBar.setTitle(getResources().getString(R.string.sign_up));
		actionBar.setHomeButtonEnabled(true);
		actionBar.show();

		if (StringUtils.isEmpty(countryCode)) {
			countryCode = PhoneNumberHelper.getCountryCode(activity);
		}
		setCountryCodeText(countryCode);
		if (StringUtils.isEmpty(nationalPhoneNumber)) {
			nationalPhoneNumber = PhoneNumberHelper.getNationalNumber(
					PhoneNumberHelper.getPhoneLine(activity));
		}
		// setDefaultEmail a few lines below sets the same number again.
		phoneEdit.setText(nationalPhoneNumber);

		KeyboardListener keyboardListener = new KeyboardListener();
		phoneEdit.setOnEditorActionListener(keyboardListener);
		regionEdit.setOnClickListener(this);

		onTextChangesInInputFields();

		List<String> emailsList = Android.getEmailsFromAccounts(activity);
		setDefaultEmail(emailsList);
		emailEdit.setFilters(emailInputFilters);
		emailEdit.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line, emailsList));

		if (!isKeyboardShown) {
			isKeyboardShown = true;
			emailEdit.requestFocus();
			KeyboardUtils.showKeyboardWhenReady(activity, emailEdit);
		}
	}

	/**
	 * A blank code leaves the field as it was; a code such as 44 is shown as +44.
	 */
	private void setCountryCodeText(String countryCode) {
		if (StringUtils.isNotBlank(countryCode)) {
			regionEdit.setText("+" + countryCode);
		}
	}

	private static final String GMAIL_COM_POSTFIX = "gmail.com";
	private static final Predicate<String> isGmailPosfix = new Predicate<String>() {
		@Override
		public boolean apply(String s) {
			return s.toLowerCase(Locale.getDefault()).endsWith(GMAIL_COM_POSTFIX);
		}
	};

	private void setDefaultEmail(List<String> emailsList) {
		if(!emailsList.isEmpty()) {
			String defaultEmail = Iterables.find(emailsList, isGmailPosfix, emailsList.get(0));
			emailEdit.setText(defaultEmail);
		}

		// Fill the phone field with the known number
		if (phoneEdit != null) {
			phoneEdit.setText(nationalPhoneNumber);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the code each time the fragment resumes, so a value passed to setCountryCode
		// while it was in the background appears in the field.
		setCountryCodeText(countryCode);
	}

	protected void onTextChangesInInputFields() {
		// Only a blank email disables the button; the email format is checked later in
		// registerClicked.
		registerButton.setEnabled(StringUtils.isNotBlank(emailEdit.getText()));
	}

	private boolean isValidEmailEntered() {
		CharSequence email = emailEdit.getText();
		return StringUtils.isNotBlank(email) && emailValidator.isValid(email.toString());
	}

	private String getPhoneNumberValid() {
		// Joins the region field text, which carries the leading plus, with the national number
		// typed in the phone field.
		return PhoneNumberHelper.combineNumber(regionEdit.getText().toString(), phoneEdit.getText().toString());
	}

	protected void registerClicked() {
		boolean emailIsValid = isValidEmailEntered();
		// With a valid email but no callback, nothing happens; an invalid email shows an error
		// whether or not a callback is set.
		if (emailIsValid && callback != null) {
			String phoneNumber = getPhoneNumberValid();
			registeredPhone = phoneNumber;
			callback.onRegisterClicked(emailEdit.getText().toString(), phoneNumber);

		} else if (!emailIsValid) {
			Android.showErrorDialog(getActivity(), "Invalid email entered");
		}
	}

	protected void termsOfServiceClicked() {
		track(MixPanel.Event.READ_TERMS_AND_CONDITIONS);
		WiperApplication.openInBrowser(Uri.parse(getResources().getString(R.string.terms_of_service_link)));
	}

	@Override
	public void onClick(View v) {
		if (callback != null) {
			callback.onShowCountryPicker();
		}
	}

	public static String getRegisteredPhone() {
		return registeredPhone;
	}

	private class KeyboardListener extends KeyboardUtils.EditorActionListener {
		@Override
		public boolean isActionAccepted(int actionID) {
			KeyboardUtils.hideKeyboard(getActivity());
			registerButton.performClick();
			return true;
		}
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public interface Callback {
		public void onShowCountryPicker();
		public void onRegisterClicked(String email, String phoneNumber);
	}
}
