/*
 * Turns the callbacks of the onboarding fragments (country, server, login, forgot password,
 * sign-up) into step changes from OnBoardingStateActivity and into requests against the server
 * held in serverState. serverState carries the chosen server URI and, after a sign-up request, the
 * password. onResume falls back to a default URI from resources when none is set. Subclasses
 * supply authenticate, which login and sign-up confirmation both end in. Notifications are
 * suppressed from onCreate until finishWithSuccess turns them back on.
 */
package com.ralvera.android.ui.onboarding.activity;

import android.os.Bundle;

import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.ralvera.AndroidHelpers;
import com.ralvera.AnalyticsEvents;
import com.ralvera.CommandBackedRequest;
import com.ralvera.GeneralUtils;
import com.ralvera.LoginRequests;
import com.ralvera.MainThreadExecutor;
import com.ralvera.UiUtils;
import com.ralvera.ServerConnectionProvider;
import com.ralvera.SignupCommand;
import com.ralvera.StringUtils2;
import com.ralvera.android.app.account.WiperAccount;
import com.ralvera.android.app.account.WiperAccountContainer;
import com.ralvera.WiperExtApiClient;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.notification.WiperNotificationService;
import com.ralvera.android.app.tracking.Properties;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.core.connection.WiperApiException;
import com.ralvera.core.protocol.request.account.ForgotPassword;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OnBoardingCallbackActivity extends OnBoardingStateActivity {
    /**
     * Package-visible so SignupConfirmationCallback logs through the same logger.
     */
    static final Logger logger = LoggerFactory.getLogger(OnBoardingCallbackActivity.class);

    /**
     * Not assigned in this class; it must be set before onResume and the callbacks, which use it
     * without a null check.
     */
    protected ServerConnectionProvider serverState;

    @Override
    public final void onCountrySelected(final String countryCode, final String countryName) {
        showCredentials(countryCode, countryName);
    }

    @Override
    public final void onServerSelected(URI serverUri) {
        // Choosing a server discards earlier state before the URI is stored, and the sign-up step
        // then gets a connection to that server.
        serverState.reset().setServerUri(serverUri);
        WiperExtApiClient connection = ServerConnectionProvider.getConnection(serverUri);

        showAccountStep(connection);
    }

    @Override
    public final void onCountryChosen(final String country) {
        // A country chosen this way has no display name, so an empty string is passed.
        showCredentials(country, "");
    }

    protected abstract ListenableFuture<Void> authenticate(final WiperAccount account);

    @Override
    public final ListenableFuture<Void> onLogin(final String username, final String password) {
        // This uses get() without a presence check, unlike requestReset and signUp; it relies on
        // onResume having set a URI, since a Guava Optional that is absent throws
        // IllegalStateException from get().
        URI serverUri = serverState.serverUri.get();
        // Login builds the account with no account id and a true flag, whereas
        // SignupConfirmationCallback passes the new account id and false.
        WiperAccountContainer account = new WiperAccountContainer(username, password, serverUri, null, true);
        return authenticate(account);
    }

    @Override
    public final void onForgotPassword(final String email) {
        showForgotPasswordStep(email);
    }

    @Override
    public final void onServerSelectedForLogin(final URI serverUri) {
        serverState.reset().setServerUri(serverUri);
        showLoginStep();
    }

    @Override
    public final ListenableFuture<Void> requestReset(final String email) {
        ListenableFuture<Void> res;
        if (!serverState.serverUri.isPresent()) {
            // A missing URI becomes a failed future instead of a thrown exception, so the result
            // display and the callback below still see the failure.
            res = Futures.immediateFailedFuture(new IllegalStateException("Registration server URI cannot be null"));
        } else {
            URI serverUri = serverState.serverUri.get();
            WiperExtApiClient connection = ServerConnectionProvider.getConnection(serverUri);
            ListenableFuture gen = connection.api.getWiperApiConnection().executeRequest(ForgotPassword.reset(email));
            // The server's response is replaced by the void constant, so callers learn only
            // whether the reset succeeded.
            res = Futures.transform(gen, Functions.constant(GeneralUtils.nullVoid));
        }

        // The result display is attached before the success callback, which then tracks the event
        // and moves to the login step with the email prefilled. A failure leaves the current step as it
        // is.
        UiUtils.showForgotPasswordResult(this, res, false);
        // The callback runs on the main thread because it changes the displayed step.
        Futures.addCallback(res, new FutureCallback() {
            @Override
            public void onSuccess(Object result) {
                OnBoardingCallbackActivity.this.trackEvent(AnalyticsEvents.RESET_PASSWORD_LINK_SENT);
                showPrefilledLoginStep(email);
            }

            @Override
            public void onFailure(Throwable thrown) {
            }
        }, MainThreadExecutor.getInstance());
        return res;
    }

    @Override
    public final void onCountryFieldClicked() {
        showCountryPicker();
    }

    @Override
    public final ListenableFuture<Void> signUp(final WiperExtApiClient.SignUpParameters parameters) {
        // The loading step is shown before the request, so the form is replaced while the request
        // is in flight.
        showLoading();
        ListenableFuture<LoginRequests.LoginResult> res;

        if (!serverState.serverUri.isPresent()) {
            res = Futures.immediateFailedFuture(new IllegalStateException("Registration server URI cannot be null"));
        } else {
            URI serverUri = serverState.serverUri.get();
            // The password is kept so SignupConfirmationCallback can log in with it once
            // registration succeeds.
            serverState.password = Optional.of(parameters.password);
            WiperExtApiClient connection = ServerConnectionProvider.getConnection(serverUri);
            // An empty phone becomes null, so the sign-up command carries no phone.
            String phoneS = StringUtils2.defaultIfEmpty(parameters.phone, null);
            final SignupCommand command = new SignupCommand(parameters.username, parameters.password, parameters.email, phoneS, null);
            res = connection.api.getWiperApiConnection().executeRequest(CommandBackedRequest.of(command));
        }

        // Confirmation runs on the application executor and the callback below runs on the main
        // thread; because the executors differ, the two callbacks have no fixed order.
        Futures.addCallback(res, new SignupConfirmationCallback(this), WiperApplication.getInstance().getExecutor());

        Futures.addCallback(res, new FutureCallback() {
            @Override
            public void onSuccess(Object o) {
                LoginRequests.LoginResult result = (LoginRequests.LoginResult) o;
                // The registration method is chosen from the returned account: an empty phone
                // tracks USERNAME, any other phone tracks USERNAME_AND_PHONE.
                if (StringUtils2.isEmpty(result.getAccount().getPhone())) {
                    OnBoardingCallbackActivity.this.trackEvent(AnalyticsEvents.accountRegistered(Properties.RegistrationMethod.USERNAME));
                } else {
                    OnBoardingCallbackActivity.this.trackEvent(AnalyticsEvents.accountRegistered(Properties.RegistrationMethod.USERNAME_AND_PHONE));
                }
            }

            @Override
            public void onFailure(Throwable thrown) {
                logger.error("Failed to register due to error", thrown);

                String message;
                if (thrown instanceof WiperApiException) {
                    // Only API error code 117 gets its own message (duplicated phone); every other
                    // code, and any non-API exception, shows the internal server error.
                    switch (((WiperApiException) thrown).getError().code) {
                        case 117:
                            message = getResources().getString(R.string.duplicated_phone);
                            break;
                        default:
                            message = getResources().getString(R.string.internal_server_error);
                            break;
                    }
                } else {
                    message = getResources().getString(R.string.internal_server_error);
                }

                AndroidHelpers.showError(OnBoardingCallbackActivity.this, message);
            }
        }, MainThreadExecutor.getInstance());

        // The returned future succeeds with void when sign-up succeeds and fails with the same
        // cause when it fails.
        return Futures.transform(res, Functions.constant(GeneralUtils.nullVoid));
    }

    /**
     * Notifications are enabled again, RESULT_OK is reported, and the activity closes with a
     * slide-down exit animation.
     */
    protected final void finishWithSuccess() {
        WiperNotificationService.setSuppressed(false);
        this.setResult(RESULT_OK);
        this.finish();
        this.overridePendingTransition(R.anim.slide_down_exit, R.anim.nothing);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Notifications stay suppressed for the whole onboarding until finishWithSuccess.
        WiperNotificationService.setSuppressed(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!serverState.serverUri.isPresent()) {
            String defaultIp = getResources().getString(R.string.global__default_server_uri);
            // The default is parsed from a string resource so that login always finds a server
            // URI, even if the user never picked one.
            URI defaultUri = UiUtils.parseUri(this, defaultIp);
            serverState.setServerUri(defaultUri);
        }
    }
}
