/*
 * Drives a sign-up form with username, password, email and phone fields. Each field is a validated
 * text view that checks format locally. Three of them also ask the server, through a Check
 * request, whether the value is already in use. Subclasses bind the views and call initViews,
 * which fills country defaults and the device phone number, configures every field and plays the
 * entrance animation once. Field callbacks update the sign-up button, and submit sends the
 * collected parameters to a SignUpListener unless a request is pending. A connectivity observer,
 * registered between onResume and onPause, re-runs the server checks when the network comes back.
 */
package com.ralvera;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.onboarding.view.ValidatedEditPhoneText;
import com.ralvera.android.ui.onboarding.view.ValidatedEditText;
import com.ralvera.android.ui.onboarding.view.ValidatedEmailEditText;
import com.ralvera.core.protocol.request.account.Check;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ObjectUtils;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.utils.observers.Observer;

public class BaseSignUpFragment extends BaseFragment implements ValidatedEditText.Callback {
    /**
     * Builds a SignUpFragment with default arguments and sets the listener field. It does not set
     * apiClient, which initViews hands to the three server validators.
     */
    public static final Function<SignUpListener, BaseSignUpFragment> FACTORY = new Function<SignUpListener, BaseSignUpFragment>() {
        @Override
        public BaseSignUpFragment apply(@Nonnull SignUpListener listener) {
            final SignUpFragment.Builder builder = SignUpFragment.createBuilder();
            final SignUpFragment fragment = new SignUpFragment();
            fragment.setArguments(builder.args());
            fragment.listener = listener;
            return fragment;
        }
    };
    /**
     * Stateless, so one instance serves all three validators.
     */
    private static final AlreadyInUseCheck ALREADY_IN_USE_PREDICATE = new AlreadyInUseCheck();
    /**
     * Empty means unknown: initViews then fills it from PhoneNumberHelper, and applyCountryCode
     * adds the prefix only when it is non-empty.
     */
    public String countryCode = "";
    public String countryName = "";
    public WiperExtApiClient apiClient;
    /**
     * Passed to passwordField.setReset in initViews.
     */
    public boolean isPasswordReset;
    protected ValidatedEmailEditText emailField;
    protected Button signUpButton;
    protected EditText regionField;
    protected EditText countryField;
    protected ValidatedEditPhoneText phoneField;
    protected ValidatedEditText usernameField;
    protected ValidatedEditText passwordField;
    SignUpListener listener;
    /**
     * countryCode as it was when the picker last opened. It stays null until then, which keeps
     * submit from counting a country-code change.
     */
    private String lastPrefix;
    /**
     * Re-runs field validation when connectivity returns; it is registered in onResume and removed
     * in onPause.
     */
    private final NetworkObserver networkObserver = new NetworkObserver();
    /**
     * Set in onCreate and cleared by the first initViews after it. This makes the server
     * validation of prefilled fields run once per fragment creation rather than on every view
     * rebuild.
     */
    private boolean needsRefresh;
    /**
     * Limits the entrance animation to the first initViews of this instance.
     */
    private boolean animated;
    /**
     * Holds the pending sign-up request; while it reports a future, submit only logs.
     */
    private final CancellableTask<Void> requestHolder = CancellableTask.createNoOp();

    private static Animation createSlideInAnimation(Context context, int startOffset) {
        final Animation result = AnimationUtils.loadAnimation(context, R.anim.sign_up_move_right);
        result.setStartOffset(startOffset);
        return result;
    }

    /**
     * Re-validates the three fields that have server checks, using their current text; the
     * password field has no server check and is skipped.
     */
    private void validateFields() {
        usernameField.validate(usernameField.getText());
        emailField.validate(emailField.getText());
        phoneField.validate(phoneField.getText());
    }

    /**
     * The button depends on username, password and email only; the phone field is checked later,
     * in submit.
     */
    private void updateSubmitState() {
        final boolean valid = usernameField.isValid() && passwordField.isValid() && emailField.isValid();
        ViewUtils.setEnabledView(signUpButton, valid);
    }

    /**
     * The field countryCode holds the dialling digits, shown with a leading "+" (for example
     * "1" becomes "+1"); countryName is the display name. The prefix is set only when digits are
     * known.
     */
    private void applyCountryCode() {
        final String callingCode = this.countryCode;
        if (StringUtils2.isNotEmpty(callingCode)) {
            final String prefix = "+" + callingCode;
            this.regionField.setText(prefix);
            phoneField.setPrefix(prefix);
        }
        // The country name is written even when empty. When no digits are known, the region field
        // and the phone prefix keep their old values.
        this.countryField.setText(this.countryName);
    }

    protected final void initViews() {
        for (final ActionBar bar : getSupportActionBar().asSet()) {
            bar.setTitle(getResources().getString(R.string.sign_up));
            bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            bar.setDisplayHomeAsUpEnabled(true);
            bar.show();
        }

        final FragmentActivity context = getActivity();
        // Only empty values are replaced, so a code or name set on the public fields before this
        // call takes precedence over the device's.
        if (StringUtils2.isEmpty(countryCode)) {
            countryCode = PhoneNumberHelper.getCountryCode(context);
        }
        if (StringUtils2.isEmpty(countryName)) {
            countryName = PhoneNumberHelper.getCountryName(context);
        }

        // Prefills the phone field with the national part of the device's own line, as
        // PhoneNumberHelper derives it.
        final String phoneLine = PhoneNumberHelper.getPhoneLine(context);
        final String nationalNumber = PhoneNumberHelper.getNationalNumber(phoneLine);
        phoneField.setText(nationalNumber);

        applyCountryCode();

        usernameField.setCallback(this);
        usernameField.setNextFocusDown(R.id.password);
        usernameField.setHint(R.string.choose_username);
        // Usernames must be 5 to 30 characters. The plural error passes 5 twice: once as the
        // quantity that picks the plural form and once as the number formatted into the message.
        usernameField.setMinInput(5);
        usernameField.setMaxLength(30);
        usernameField.setShortInputError(getResources().getQuantityString(R.plurals.username_too_short,
                                                                          5,
                                                                          5));
        usernameField.setBusyIdentifierError(getString(R.string.username_unavailable));
        usernameField.setInvalidInputError(getString(R.string.username_invalid));
        usernameField.setValidationPattern(UiUtils.usernamePattern);
        usernameField.setValidationFunction(new UsernameValidator(apiClient));

        passwordField.setCallback(this);
        passwordField.setHint(R.string.password);
        passwordField.setNextFocusDown(R.id.email);
        // A one-character minimum means any non-empty password passes the length check.
        passwordField.setMinInput(1);
        passwordField.setPasswordMode();
        passwordField.setReset(isPasswordReset);

        emailField.setCallback(this);
        emailField.setHint(R.string.email);
        emailField.setNextFocusDown(R.id.phone_edit);
        emailField.setValidationFunction(new EmailValidator2(apiClient));
        emailField.setDefaultEmail();

        phoneField.setHint(R.string.phone);
        phoneField.setMinInput(5);
        phoneField.setValidationFunction(new PhoneValidator(apiClient));
        phoneField.setImeActionLabel(getResources().getString(R.string.sign_up));
        // The two flags are OR-ed together: no full-screen extract editor, and a Go action
        // labelled with the sign-up text. EditorActionHandler turns that action into submit.
        phoneField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_GO);
        phoneField.setOnEditorActionListener(new EditorActionHandler());

        // Runs before updateSubmitState, which then reads the fields' validity.
        if (needsRefresh) {
            needsRefresh = false;
            validateFields();
        }

        updateSubmitState();

        // Fields start 0, 200 and 400 ms apart, so username, password and email slide in one after
        // another.
        if (!animated) {
            animated = true;

            final FragmentActivity activity = getActivity();
            usernameField.startAnimation(createSlideInAnimation(activity, 0));
            passwordField.startAnimation(createSlideInAnimation(activity, 200));
            emailField.startAnimation(createSlideInAnimation(activity, 400));
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        needsRefresh = true;
    }

    /**
     * When a request is pending the call only logs. Otherwise a request is sent only if all four
     * fields, phone included, are valid and a listener is set. Validation results are shown on
     * every field either way, so a rejected submit still marks the failing fields.
     */
    protected final void submit() {
        if (requestHolder.hasFuture()) {
            log.debug("Attempted to resubmit sign up data while already waiting for result!");
        } else {
            final boolean usernameFieldValid = usernameField.isValid();
            final boolean passwordFieldValid = passwordField.isValid();
            final boolean emailFieldValid = emailField.isValid();
            final boolean phoneFieldValid = phoneField.isValid();

            final boolean validationSuccess = usernameFieldValid
                                              && passwordFieldValid
                                              && emailFieldValid
                                              && phoneFieldValid;
            if (validationSuccess && listener != null) {
                final String phoneString = phoneField.getText();
                if (StringUtils2.isNotEmpty(phoneString)) {
                    // ADDED_PHONE_NUMBER fires for any non-empty phone, before the country-code
                    // check.
                    onEvent(AnalyticsEvents.ADDED_PHONE_NUMBER);
                    // Counted only when a phone is entered and the prefix differs from the one
                    // recorded by openCountryPicker; with none recorded nothing counts as a change.
                    if (lastPrefix != null && ObjectUtils.notEqual(lastPrefix, countryCode)) {
                        onEvent(AnalyticsEvents.CHANGED_COUNTRY_CODE);
                    }
                }

                // The phone may be empty here; it is passed on exactly as read from the field.
                final WiperExtApiClient.SignUpParameters.Builder builder = new WiperExtApiClient.SignUpParameters.Builder();
                builder.username(usernameField.getText()).password(passwordField.getText()).email(emailField.getText()).phone(phoneString);
                final WiperExtApiClient.SignUpParameters parameters = builder.build();
                final ListenableFuture<Void> future = listener.signUp(parameters);
                // The listener's future goes to ButtonReEnabler with the button. What that call
                // returns is kept in requestHolder, which blocks repeat submits.
                requestHolder.setFuture(ButtonReEnabler.disableUntilDone(signUpButton, future));
            }

            emailField.showValidationResult();
            passwordField.showValidationResult();
            usernameField.showValidationResult();
            phoneField.showValidationResult();
        }
    }

    /**
     * Records the current code in lastPrefix before the listener is told, so submit can tell
     * whether the code changed afterwards. Does nothing without a listener.
     */
    protected final void openCountryPicker() {
        if (listener != null) {
            lastPrefix = countryCode;
            phoneField.setPrefix(countryCode);
            listener.onCountryFieldClicked();
        }
    }

    @Override
    public final void onValidityChanged() {
        updateSubmitState();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Writes countryCode and countryName back into the fields, so values assigned to the
        // public fields while paused appear on resume.
        applyCountryCode();

        final WiperApplication application = WiperApplication.getInstance();
        application.connectivityMonitor.addObserver(networkObserver);
        // Seeded from the monitor's current state, so an update triggers validation only on a real
        // switch to connected. For example, if the monitor reports false now and a later update
        // reports true, validateFields runs.
        networkObserver.connected = application.connectivityMonitor.isConnected();
    }

    @Override
    public final void onPause() {
        WiperApplication.getInstance().connectivityMonitor.removeObserver(networkObserver);
        // back to the initial state while not observing
        networkObserver.connected = true;
        super.onPause();
    }

    /**
     * Asks the server whether the phone number is in use; the returned future yields
     * CheckResult.isAlreadyInUse through ALREADY_IN_USE_PREDICATE. EmailValidator2 and
     * UsernameValidator do the same with Check.email and Check.username.
     */
    static final class PhoneValidator implements Function<String, ListenableFuture<Boolean>> {
        private final WiperExtApiClient api;

        PhoneValidator(final WiperExtApiClient api) {
            this.api = api;
        }

        @Override
        public ListenableFuture<Boolean> apply(final String phone) {
            return Futures.transform(api.api.getWiperApiConnection().executeRequest(Check.phone(phone)), ALREADY_IN_USE_PREDICATE);
        }
    }

    static final class EmailValidator2 implements Function<String, ListenableFuture<Boolean>> {
        private final WiperExtApiClient api;

        EmailValidator2(final WiperExtApiClient api) {
            this.api = api;
        }

        @Override
        public ListenableFuture<Boolean> apply(final String email) {
            return Futures.transform(api.api.getWiperApiConnection().executeRequest(Check.email(email)), ALREADY_IN_USE_PREDICATE);
        }
    }

    static final class UsernameValidator implements Function<String, ListenableFuture<Boolean>> {
        private final WiperExtApiClient api;

        UsernameValidator(final WiperExtApiClient api) {
            this.api = api;
        }

        @Override
        public ListenableFuture<Boolean> apply(final String username) {
            return Futures.transform(api.api.getWiperApiConnection().executeRequest(Check.username(username)), ALREADY_IN_USE_PREDICATE);
        }
    }

    static final class AlreadyInUseCheck implements Function<Check.CheckResult, Boolean> {
        @Override
        public Boolean apply(final Check.CheckResult result) {
            return result.isAlreadyInUse();
        }
    }

    /**
     * signUp's future is kept in requestHolder. onCountryFieldClicked is called after lastPrefix
     * is recorded.
     */
    public interface SignUpListener {
        ListenableFuture<Void> signUp(WiperExtApiClient.SignUpParameters parameters);

        void onCountryFieldClicked();
    }

    /**
     * Accepts every editor action: it hides the keyboard, then runs submit, which applies its own
     * checks.
     */
    final class EditorActionHandler extends KeyboardUtils.EditorActionListener {
        @Override
        public boolean isActionAccepted(final int actionId) {
            KeyboardUtils.hideKeyboard(getActivity());
            submit();
            return true;
        }
    }

    /**
     * connected starts true and onPause sets it back to true, so a disconnected state only counts
     * when it is seen while the observer is registered.
     */
    final class NetworkObserver implements Observer {
        boolean connected = true;

        @Override
        public void handleUpdate(final Object o) {
            // Treats every update as coming from a NetworkConnectivityWatcher; any other object
            // type would throw ClassCastException.
            final NetworkConnectivityWatcher monitor = (NetworkConnectivityWatcher) o;

            final boolean newState = monitor.isConnected();
            // Only a false-to-true change validates. True followed by true does nothing, and true
            // followed by false just records the loss.
            final boolean stateChanged = newState != connected;

            this.connected = newState;

            if (stateChanged && connected) {
                // re-run the server-side checks once the connection is back
                validateFields();
            }
        }
    }
}
