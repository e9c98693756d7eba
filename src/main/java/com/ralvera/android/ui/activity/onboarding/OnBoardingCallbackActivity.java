/*
 * Handles the callbacks that the onboarding fragments call, on top of the screen switching
 * inherited from OnBoardingStateActivity. Email registration, PIN confirmation, email-link
 * confirmation and Facebook-token login all pass their confirmation future through
 * handleRegistrationConfirmation. That method shows progress, reports errors and, on success,
 * calls the subclass's login with a WiperAccountContainer built from the registration password and
 * server URI. The completeProfile and onFacebookWizard flags, together with connectionFuture set
 * by the subclass, decide whether a finished login shows the complete-profile screen or ends the
 * activity with RESULT_OK through handleSuccess. Notifications stay suppressed from onCreate until
 * handleSuccess.
 */
package com.ralvera.android.ui.activity.onboarding;

import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.R;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.app.MixPanel.Event.ConfirmationFailureReason;
import com.ralvera.android.app.MixPanel.Event.ConfirmationMethod;
import com.ralvera.android.app.MixPanel.Event.InvitationMethod;
import com.ralvera.android.app.MixPanel.Event.InvitationSource;
import com.ralvera.android.app.MixPanel.Event.RegistrationMethod;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.account.WiperAccount;
import com.ralvera.android.app.account.WiperAccountContainer;
import com.ralvera.android.app.notification.WiperNotificationService;
import com.ralvera.android.app.registration.RegistrationController;
import com.ralvera.android.ui.fragment.ProgressDialogFragment;
import com.ralvera.android.ui.fragment.onboarding.FacebookFeedDialogFragment;
import com.ralvera.android.ui.fragment.onboarding.FacebookInviteDialogFragment;
import com.ralvera.android.utils.Android;
import com.ralvera.android.utils.facebook.FacebookUtils;
import com.ralvera.client.CurrentUser;
import com.ralvera.client.WiperClient;
import com.ralvera.core.connection.WiperApiException;
import com.ralvera.core.protocol.request.account.Login;
import com.ralvera.ApiError;
import com.ralvera.AccountId;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ralvera.android.app.MixPanel.Event.CONFIRMED_ACCOUNT;
import static com.ralvera.android.app.MixPanel.Event.GRANTED_POST_PERMISSIONS;
import static com.ralvera.android.app.MixPanel.Event.INVITED_USER;
import static com.ralvera.android.app.MixPanel.Event.REGISTERED;
import static com.ralvera.android.app.MixPanel.Event.UNABLE_TO_CONFIRM;

public abstract class OnBoardingCallbackActivity extends OnBoardingStateActivity {

    private static final Logger log = LoggerFactory.getLogger(OnBoardingCallbackActivity.class);

    protected RegistrationController registrationController;

    /**
     * Set from onFacebookLogin and cleared by onEmailLogin; when true, progress dialogs and the
     * automatic finish are skipped and the complete-profile screen is used instead.
     */
    protected boolean completeProfile;
    /**
     * True from onFacebookLogin until onFacebookFinishWizard; while true,
     * showCompleteProfileIfNeeded holds back the complete-profile screen.
     */
    protected boolean onFacebookWizard;

    /**
     * Facebook session from onFacebookLogin, reused for the publish-permission request and the
     * feed post.
     */
    private Session session;

    /**
     * Connect future set by the subclass's login path; null or unfinished makes
     * onFacebookFinishWizard wait on the loading screen.
     */
    protected ListenableFuture<Boolean> connectionFuture;

    /**
     * A single instance, so the callback can remove itself from the session after its first call.
     */
    private final PublishStatusCallback publishStatusCallback = new PublishStatusCallback();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Suppressed here and re-enabled only in handleSuccess.
        WiperNotificationService.setSuppressed(true);

        logWiperClient();
    }

    @Override
    protected void onResume() {
        super.onResume();

        logWiperClient();
    }

    @Override
    public void afterSplash() {
        track(MixPanel.Event.VIEWED_WELCOME_SPLASH);
        showSignUpFragment();
    }

    @Override
    public void onSignLinkClicked(boolean showSignUp) {
        if (showSignUp) {
            showSignUpFragmentWithAnimation();
        } else {
            showSignInFragmentWithAnimation();
        }
    }

    @Override
    public void onShowCountryPicker() {
        // Passes whether the picker was opened from the phone number edit screen, which
        // onBackPressed later reads through isCountryNameReturn.
        showCountryPickerFragment(currentFragment == phoneNumberEditFragment);
    }

    /**
     * The two-argument overload returns to the phone number screen with the chosen code and name;
     * the one-argument overload below returns to the register screen.
     */
    @Override
    public void onCountrySelected(String code, String name) {
        CurrentUser currentUser = WiperApplication.getInstance().getWiperClient().getCurrentUser();
        showPhoneNumberFragment(Optional.fromNullable(currentUser), code, name);
    }

    @Override
    public void onCountrySelected(String countryCode) {
        showRegisterFragment(countryCode);
    }

    @Override
    public void onRetryRegistrationClicked() {
        track(MixPanel.Event.RETRY_REGISTER_CLICKED);
        registrationController.reset();
        showSignUpFragment();
    }

    @Override
    public void onEmailLogin(URI serverUri) {
        // Email login clears both Facebook flags, so a later successful login finishes the
        // activity directly instead of showing the complete-profile screen.
        completeProfile = false;
        onFacebookWizard = false;

        registrationController.reset();
        registrationController.setRegistrationUri(serverUri);
        showRegisterFragment();
    }

    @Override
    public void onFacebookLogin(Session session, URI serverUri, boolean completeProfile) {
        this.session = session;
        this.completeProfile = completeProfile;
        onFacebookWizard = true;

        String token = session.getAccessToken();
        log.debug("Facebook token present: {}", StringUtils.isNotBlank(token));
        // Without a token the user goes back to sign-up. With one, the registration data is reset
        // and filled with the server URI, the token and a fresh generated password, which
        // handleRegistrationConfirmation reads back to build the stored account.
        if (StringUtils.isNotBlank(token)) {
            showLoadingFragment();

            registrationController.reset();
            registrationController.setRegistrationUri(serverUri);
            registrationController.setRegistrationFacebookToken(token);
            registrationController.setRegistrationPassword(RegistrationController.generatePassword());

            ListenableFuture<Login.Result> loginFuture = registrationController.loginWithFacebookToken();
            Futures.addCallback(
                    handleRegistrationConfirmation(loginFuture),
                    new FutureCallback<Login.Result>() {
                        @Override
                        public void onSuccess(Login.Result result) {
                            // Success may open the invite or feed dialog; the Facebook wizard then
                            // stays open until onFacebookFinishWizard runs.
                            showSocialDialogIfNeeded(result);
                            track(CONFIRMED_ACCOUNT(ConfirmationMethod.FACEBOOK_TOKEN, getFirstTimeRegEvent(result.getAccount()) ));
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            showSignUpFragment();
                        }
                    },
                    WiperApplication.getInstance().getExecutor()
            );
        } else {
            showSignUpFragment();
        }
    }

    private void showSocialDialogIfNeeded(Login.Result result) {
        if (completeProfile) {
            //show facebook invite or feed dialog
            boolean isBulk = result.getServerConfig().getFacebookThrottling().isBulkInviteEnabled();
            if (isBulk) {
                FacebookInviteDialogFragment.show(OnBoardingCallbackActivity.this);
            } else {
                FacebookFeedDialogFragment.show(OnBoardingCallbackActivity.this);
            }
        }
    }

    @Override
    public void onFacebookFinishWizard() {
        onFacebookWizard = false;
        // The wizard can end before connecting has finished. The loading screen is then shown and
        // the subclass's connect callback continues the flow later, by which time onFacebookWizard
        // is already false.
        if (connectionFuture == null || !connectionFuture.isDone()) {
            showLoadingFragment();
            return;
        }

        WiperClient wiperClient = WiperApplication.getInstance().getWiperClient();
        if (wiperClient != null) {
            showCompleteProfileIfNeeded(wiperClient.getCurrentUser());
        }

        handleSuccessIfCompleteProfile();
    }

    @Override
    public void onRegisterClicked(final String email, final String phone) {
        // The progress dialog follows the same future; success tracks whether a phone was given
        // and opens the confirm screen for the email, and failure shows a message from
        // getRegistrationErrorMessage.
        ListenableFuture<Void> registrationResult = registrationController.register(email, phone);

        ProgressDialogFragment.show(this, R.string.registering, R.string.please_wait, registrationResult);

        Futures.addCallback(registrationResult, new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (StringUtils.isBlank(phone)) {
                    track(REGISTERED(RegistrationMethod.EMAIL));
                } else {
                    track(REGISTERED(RegistrationMethod.EMAIL_AND_PHONE));
                }
                showConfirmRegistrationFragment(email);
            }

            @Override
            public void onFailure(Throwable t) {
                log.error("Failed to register due to error", t);
                Android.showErrorDialog(OnBoardingCallbackActivity.this, getRegistrationErrorMessage(t));
            }
        }, WiperApplication.getInstance().getExecutor());
    }

    @Override
    public void onPinSubmitted(String pin) {
        // The shared handler reports failures; here only a WiperApiException is additionally
        // tracked as an incorrect code.
        Futures.addCallback(
                handleRegistrationConfirmation(registrationController.confirmRegistration(pin)),
                new FutureCallback<Login.Result>() {
                    @Override
                    public void onSuccess(Login.Result result) {
                        track(CONFIRMED_ACCOUNT(ConfirmationMethod.CODE, getFirstTimeRegEvent(result.getAccount()) ));
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        if (t instanceof WiperApiException) {
                            track(UNABLE_TO_CONFIRM(ConfirmationFailureReason.INCORRECT_CODE));
                        }

                    }
                },
                WiperApplication.getInstance().getExecutor()
        );
    }

    @Override
    public void confirmRegistration(URI serverUri, String email, String pin) {
        // The fresh password must be stored before confirming, because
        // handleRegistrationConfirmation reads it back to build the account it logs in with.
        String newPassword = RegistrationController.generatePassword();
        registrationController.setRegistrationPassword(newPassword);

        Futures.addCallback(
                handleRegistrationConfirmation(registrationController.confirmRegistration(serverUri, email, newPassword, pin)),
                new FutureCallback<Login.Result>() {
                    @Override
                    public void onSuccess(Login.Result result) {
                        track(CONFIRMED_ACCOUNT(ConfirmationMethod.EMAIL, getFirstTimeRegEvent(result.getAccount()) ));
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        if (t instanceof WiperApiException) {
                            track(UNABLE_TO_CONFIRM(ConfirmationFailureReason.INVALID_LINK));
                        }

                    }
                }
        );
    }

    @Override
    public void onCompleteProfileDone(Optional<CurrentUser> currentUser) {
        showPhoneNumberFragment(currentUser);
    }

    @Override
    public void updatePhoneNumber(String phoneNumber) {
        CurrentUser user = WiperApplication.getInstance()
                .getWiperClient()
                .getCurrentUser();

        // With no current user the phone change is skipped, but the activity still finishes
        // through handleSuccess.
        if (user != null) {
            user.changePhone(phoneNumber);
        }

        handleSuccess();
    }

    protected abstract void login(WiperAccount account);

    /**
     * Returns the same future it was given, so callers can attach their own tracking callbacks
     * alongside the login started here.
     */
    protected ListenableFuture<Login.Result> handleRegistrationConfirmation(ListenableFuture<Login.Result> confirmationResult) {
        if (!completeProfile) {
            ProgressDialogFragment.show(this, R.string.confirming, R.string.please_wait, confirmationResult);
        }

        // Progress is shown only when completeProfile is false, keeping the Facebook profile flow
        // on its current screen.
        Futures.addCallback(confirmationResult, new FutureCallback<Login.Result>() {
            @Override
            public void onSuccess(Login.Result result) {
                WiperApplication.getInstance().setupUserGuiding();

                String email = result.getAccount().getEmail();
                String socialId = result.getAccount().getFacebookId();
                // The account name is the Facebook ID when one is present, otherwise the email.
                // Example: Facebook ID "42" gives the name "42", and a blank ID gives the email.
                // Validate.notNull throws on a missing ID, which stops this callback before login.
                // Login runs only when both the URI and the password are present.
                String accountName = StringUtils.isBlank(socialId) ? email : socialId;
                AccountId accountID = Validate.notNull(result.getAccount().getID());
                Optional<String> newPassword = registrationController.getRegistrationPassword();
                Optional<URI> serverUri = registrationController.getRegistrationUri();
                if (serverUri.isPresent() && newPassword.isPresent()) {
                    login(WiperAccountContainer.of(accountName, newPassword.get(), serverUri.get(), accountID));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // The confirm fragment is reset so the user can try again; a blank message, from a
                // non-API error or an unmapped code, falls back to the internal server error text.
                getConfirmRegistrationFragment().reset();

                log.error("Failed to confirm account doe to error", error);
                String message = getConfirmationErrorMessage(error);
                if (StringUtils.isNotBlank(message)) {
                    Android.showErrorDialog(OnBoardingCallbackActivity.this, message);
                } else {
                    Android.showErrorDialog(OnBoardingCallbackActivity.this, getString(R.string.internal_server_error));
                }
            }
        }, WiperApplication.getInstance().getExecutor());

        return confirmationResult;
    }

    private String getConfirmationErrorMessage(Throwable t) {
        return t instanceof WiperApiException
                ? getConfirmationErrorMessage((WiperApiException) t)
                : "";
    }

    private String getConfirmationErrorMessage(WiperApiException ex) {
        ApiError error = ex.getError();

        String message;
        // Codes 103 and 105 share the incorrect-code message, 124 maps to duplicated phone and 119
        // to the server error text; any other code gives an empty string, which the caller
        // replaces.
        switch (error.getCode()) {
            case 103:
            case 105:
                message = getResources().getString(R.string.incorrect_code);
                break;

            case 124:
                message = getResources().getString(R.string.duplicated_phone);
                break;

            case 119:
                message = getResources().getString(R.string.internal_server_error);
                break;

            default:
                message = "";
                break;
        }

        return message;
    }

    protected void showCompleteProfileIfNeeded(CurrentUser currentUser) {
        // The complete-profile screen needs both conditions, so it waits while the Facebook wizard
        // is still open.
        if (completeProfile && !onFacebookWizard) {
            showCompleteProfileFragment(currentUser);
        }
    }

    protected void handleSuccessIfCompleteProfile() {
        // When completeProfile is set, finishing is left to updatePhoneNumber, which calls
        // handleSuccess.
        if (!completeProfile) {
            handleSuccess();
        }
    }

    /**
     * The only place in this class that sets RESULT_OK; notifications are re-enabled before the
     * activity finishes.
     */
    protected void handleSuccess() {
        WiperNotificationService.setSuppressed(false);

        setResult(RESULT_OK);
        finish();
    }

    private String getRegistrationErrorMessage(Throwable t) {
        // Unlike confirmation, registration always yields a message: non-API errors and unmapped
        // codes both give the internal server error text, and only 124 has its own.
        return t instanceof WiperApiException
                ? getRegistrationErrorMessage((WiperApiException) t)
                : getResources().getString(R.string.internal_server_error);
    }

    private String getRegistrationErrorMessage(WiperApiException ex) {
        ApiError error = ex.getError();

        String message;
        switch (error.getCode()) {
            case 124:
                message = getResources().getString(R.string.duplicated_phone);
                break;

            default:
                message = getResources().getString(R.string.internal_server_error);
                break;
        }

        return message;
    }

    public void askFeedPermissionFacebook(boolean sendFeed) {
        // If publish permission is already granted, the feed is posted now; otherwise
        // PublishStatusCallback decides once the session reports back.
        if (sendFeed) {
            boolean hasPermission = FacebookUtils.checkOrAskPublishPermission(this, session, publishStatusCallback);
            if (hasPermission) {
                sendFeedInvite(session);
            }
        }
    }

    private void logWiperClient() {
        WiperClient wiperClient = WiperApplication.getInstance().getWiperClient();
        log.debug("On core data initialize ralvera client instance was {}", wiperClient);
    }

    private void sendFeedInvite(Session session) {
        track(INVITED_USER(InvitationSource.FACEBOOK_TIMELINE, InvitationMethod.FACEBOOK));
        FacebookUtils.sendFeed(this, session);
    }

    /**
     * On its first call it removes itself, tracks whether publish_actions was granted and posts
     * the feed if so; every path then ends the Facebook wizard through onFacebookFinishWizard.
     */
    private class PublishStatusCallback implements Session.StatusCallback {

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            session.removeCallback(this);

            boolean canPublishToFeed = session.getPermissions().contains("publish_actions");
            track(GRANTED_POST_PERMISSIONS(canPublishToFeed));

            if (canPublishToFeed) {
                sendFeedInvite(session);
            }

            onFacebookFinishWizard();
        }
    }
}
