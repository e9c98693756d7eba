/*
 * Shows a form for entering a phone number, in either a plain edit mode or an onboarding mode
 * chosen by which static builder made the instance. When the views exist, onViewsCreated fills in
 * default country data, the user's email and mode-specific texts, and wires the keyboard's editor
 * action to the same save path as the button. The host drives the flow through Callback: it opens
 * a country picker and receives the combined number on save. Country code and name live in fields
 * that setters can change, and onResume copies them back into the views. currentCode holds the
 * code from when the picker was opened, so saving can tell whether the country changed.
 */
package com.ralvera.android.ui.fragment;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.fragment.base.TrackedFragment;
import com.ralvera.android.utils.Android;
import com.ralvera.KeyboardUtils;
import com.ralvera.PhoneNumberHelper;
import com.ralvera.client.CurrentUser;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class PhoneNumberEditFragment extends TrackedFragment {
    private Callback callback;

    private String countryCode = "";
    private String countryName = "";
    private String currentCode;
    protected boolean isKeyboardShown;

    /**
     * Absent by default, in which case getEmail yields an empty string and the email field stays
     * hidden.
     */
    private Optional<CurrentUser> currentUser = Optional.absent();

    private boolean isOnBoard;

    protected View termsOfServiceView;

    protected TextView tip;

    protected Button saveButton;

    protected EditText regionEdit;

    protected AutoCompleteTextView phoneEdit;

    protected EditText country;

    protected EditText email;

    /**
     * Any editor action from the phone field is accepted: it hides the keyboard and saves, and
     * returning true consumes the action.
     */
    private class KeyboardListener extends KeyboardUtils.EditorActionListener {
        @Override
        public boolean isActionAccepted(int actionID) {
            KeyboardUtils.hideKeyboard(getActivity());
            onSaveClick();
            return true;
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setCurrentUser(Optional<CurrentUser> currentUser) {
        this.currentUser = currentUser;
    }

    /**
     * A blank code leaves the region field as it was; a code of "44" is shown as "+44".
     */
    private void setCountryCodeText(String code) {
        if (StringUtils.isNotBlank(code)) {
            this.regionEdit.setText("+" + code);
        }
    }

    /**
     * Joins the region text, including its "+", with the typed number through the helper;
     * onSaveClick checks the result for blank.
     */
    private String getPhoneNumberValid() {
        return PhoneNumberHelper.combineNumber(regionEdit.getText().toString(), phoneEdit.getText().toString());
    }

    /**
     * loadCountryData must run before updateCountryData so that empty code and name are filled
     * with defaults before they reach the views.
     */
    protected void onViewsCreated() {
        loadCountryData();
        onTextChangesInInputFields();
        updateCountryData();

        phoneEdit.setOnEditorActionListener(new KeyboardListener());

        String userEmail = getEmail();
        this.email.setText(userEmail);
        // The email row appears only during onboarding and only when the user has a non-blank
        // email.
        Android.setViewVisible(this.email, this.isOnBoard && StringUtils.isNotBlank(userEmail));
        Android.setViewVisible(termsOfServiceView, this.isOnBoard);
        tip.setText(this.isOnBoard ? getString(R.string.phone_number_onboard_tip) : getString(R.string.phone_number_tip));
        saveButton.setText(this.isOnBoard ? getString(R.string.profile_next) : getString(R.string.phone_number_save));

        // isKeyboardShown belongs to the instance, not the views, so focus and keyboard are forced
        // only the first time the views are built.
        if (!this.isKeyboardShown) {
            this.isKeyboardShown = true;
            phoneEdit.requestFocus();
            KeyboardUtils.showKeyboardWhenReady(getActivity(), phoneEdit);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateCountryData();
    }

    /**
     * Only empty values are replaced, so a code or name set through the setters beforehand is
     * kept.
     */
    private void loadCountryData() {
        Activity activity = getActivity();

        if (StringUtils.isEmpty(this.countryCode)) {
            this.countryCode = PhoneNumberHelper.getCountryCode(activity);
        }
        if (StringUtils.isEmpty(this.countryName)) {
            this.countryName = PhoneNumberHelper.getCountryName(activity);
        }
    }

    private void updateCountryData() {
        setCountryCodeText(this.countryCode);
        country.setText(this.countryName);
    }

    private String getEmail() {
        return currentUser.isPresent() ? currentUser.get().getEmail() : "";
    }

    /**
     * During onboarding the button stays enabled with an empty number, so that step can be passed
     * without one.
     */
    protected void onTextChangesInInputFields() {
        saveButton.setEnabled(StringUtils.isNotBlank(phoneEdit.getText()) || isOnBoard);
    }

    protected void onRegionEditClick() {
        if (this.callback != null) {
            // Remembered only when a callback exists to open the picker; track compares it with
            // the code in place at save time.
            this.currentCode = this.countryCode;
            callback.onShowCountryPicker();
        }
    }

    protected void onSaveClick() {
        String phoneNumber = getPhoneNumberValid();
        // Outside onboarding a blank number is ignored; during onboarding it is still passed on,
        // possibly blank.
        if ((this.callback != null) && (StringUtils.isNotBlank(phoneNumber) || this.isOnBoard)) {
            track();
            callback.updatePhoneNumber(phoneNumber);
        }
    }

    protected void termsOfServiceClicked() {
        track(MixPanel.Event.READ_TERMS_AND_CONDITIONS);

        WiperApplication.openInBrowser(Uri.parse(this.getResources().getString(R.string.terms_of_service_link)));
    }

    /**
     * Events are recorded only in onboarding mode; the edit mode records nothing here.
     */
    private void track() {
        if (this.isOnBoard) {
            track(MixPanel.Event.ADDED_PHONE_NUMBER);

            // If the picker never opened, the remembered code is null and nothing counts as a change.
            if (this.currentCode != null && ObjectUtils.notEqual(this.currentCode, this.countryCode)) {
                track(MixPanel.Event.CHANGED_COUNTRY_CODE);
            }
        }
    }

    public interface Callback {
        void onShowCountryPicker();

        void updatePhoneNumber(String str);
    }

    // Builders
    public static PhoneNumberEditFragment buildEditView() {
        return PhoneNumberEditFragment_.builder().build();
    }

    public static PhoneNumberEditFragment buildOnBoardView() {
        PhoneNumberEditFragment fragment = PhoneNumberEditFragment_.builder().build();
        // Set as a plain field on the built instance rather than through the builder.
        fragment.isOnBoard = true;
        return fragment;
    }
}
