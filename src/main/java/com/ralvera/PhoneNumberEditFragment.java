/*
 * Lets the user enter a phone number with a country calling code. Empty code and country name are
 * filled from PhoneNumberHelper. The "+code" prefix and country name are shown in their fields.
 * Save is enabled from five characters, and the combined number is handed to a
 * PhoneNumberEditListener. PhoneNumberEditScreen assigns the view fields and calls setupViews.
 * Tapping the country or code fields asks the listener for a country choice.
 */
package com.ralvera;

import android.support.v4.app.FragmentActivity;
import android.view.animation.Animation;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

public class PhoneNumberEditFragment extends BaseFragment {
    /**
     * Kept on the fragment instance, so the focus request and keyboard display in setupViews
     * happen only on the first call.
     */
    private boolean initialized;
    public String countryName = "";
    public String callingCode = "";
    public PhoneNumberEditListener listener;
    protected Button saveButton;
    protected EditText regionEdit;
    protected AutoCompleteTextView phoneEdit;
    protected EditText countryEdit;
    protected Animation shakeAnimation;

    /**
     * The builder is used only to obtain arguments; the fragment is constructed directly as a
     * PhoneNumberEditScreen.
     */
    public static PhoneNumberEditFragment newInstance() {
        final PhoneNumberEditScreen.PhoneNumberEditFactory factory = new PhoneNumberEditScreen.PhoneNumberEditFactory();
        final PhoneNumberEditFragment fragment = new PhoneNumberEditScreen();
        fragment.setArguments(factory.args());
        return fragment;
    }

    public interface PhoneNumberEditListener {

        void onPhoneNumberSubmitted(String phoneNumber);

        void onCountryRequested();
    }

    /**
     * An empty calling code leaves the region field untouched, and a code such as "44" is shown as
     * "+44". The country name is written even when empty.
     */
    private void updateFields() {
        final String code = callingCode;
        if (StringUtils2.isNotEmpty(code)) {
            regionEdit.setText("+" + code);
        }
        countryEdit.setText(countryName);
    }

    /**
     * Every editor action id is accepted: it hides the keyboard and calls submitPhoneNumber, which
     * applies its own non-empty check.
     */
    final class PhoneEditorActionListener extends KeyboardUtils.EditorActionListener {
        @Override
        public final boolean isActionAccepted(final int actionId) {
            KeyboardUtils.hideKeyboard(getActivity());
            submitPhoneNumber();
            return true;
        }
    }

    /**
     * Requires the view fields to be assigned. Values already set by the caller, such as a country
     * picked earlier, are kept, and only empty ones fall back to PhoneNumberHelper.
     */
    protected final void setupViews() {
        final FragmentActivity activity = getActivity();

        if (StringUtils2.isEmpty(callingCode)) {
            callingCode = PhoneNumberHelper.getCountryCode(activity);
        }
        if (StringUtils2.isEmpty(countryName)) {
            countryName = PhoneNumberHelper.getCountryName(activity);
        }

        updateSaveButton();
        updateFields();

        phoneEdit.setOnEditorActionListener(new PhoneEditorActionListener());

        if (!initialized) {
            initialized = true;
            phoneEdit.requestFocus();
            KeyboardUtils.showKeyboard(getActivity(), phoneEdit);
        }
    }

    /**
     * Counts all characters, not only digits. "1234" leaves save disabled, while "12345" or "12
     * 34" enables it.
     */
    protected final void updateSaveButton() {
        final boolean enoughSymbols = StringUtils2.length(phoneEdit.getText()) >= 5;
        saveButton.setEnabled(enoughSymbols);
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Refreshes the region and country fields on resume, so a code or name set while the
        // fragment was paused is shown.
        updateFields();
    }


    protected final void onChooseCountry() {
        if (listener != null) {
            listener.onCountryRequested();
        }
    }

    /**
     * The region text, including its "+" prefix, and the typed number are joined by
     * PhoneNumberHelper.combineNumber.
     */
    protected final void submitPhoneNumber() {
        final String fullNumber = PhoneNumberHelper.combineNumber(regionEdit.getText().toString(),
                phoneEdit.getText().toString());

        // Nothing is sent when no listener is set or when the combined number is empty.
        if (listener != null && StringUtils2.isNotEmpty(fullNumber)) {
            listener.onPhoneNumberSubmitted(fullNumber);
        }
    }

}
