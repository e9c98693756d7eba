/*
 * Handles the outcome of a sign-up request for the onboarding activity. On success it queues
 * guidance for the new user on the application and logs in with the new account through
 * owner.authenticate. On failure it maps the API error code to a message, shows it, and returns to
 * the input step.
 */
package com.ralvera.android.ui.onboarding.activity;

import com.google.common.base.Optional;
import com.ralvera.AccountId;
import com.ralvera.AndroidHelpers;
import com.ralvera.LoginRequests;
import com.ralvera.OnBoardedUserGuiding;
import com.ralvera.StringUtils2;
import com.ralvera.android.app.account.WiperAccountContainer;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.google.common.util.concurrent.FutureCallback;
import com.ralvera.core.connection.WiperApiException;

import java.net.URI;

final class SignupConfirmationCallback implements FutureCallback {
    final OnBoardingCallbackActivity owner;

    SignupConfirmationCallback(OnBoardingCallbackActivity activity) {
        owner = activity;
    }

    @Override
    public void onSuccess(Object o) {
        LoginRequests.LoginResult result = (LoginRequests.LoginResult) o;
        // The guidance is stored on the application, not the activity, so it still exists after
        // onboarding finishes.
        WiperApplication.getInstance().pendingGuiding = Optional.of(new OnBoardedUserGuiding());
        String login = result.getAccount().getEmail();
        String facebookId = result.getAccount().getFacebookId();
        // The email is the login unless the account has a non-empty Facebook id, which then takes
        // its place.
        if (!StringUtils2.isEmpty(facebookId))
            login = facebookId;
        AccountId accountId = result.getAccount().getID();
        Optional password = owner.serverState.password;
        com.google.common.base.Optional serverUri = owner.serverState.serverUri;
        // Login happens only when signUp stored both the server URI and the password; otherwise
        // success ends here without logging in. The future from authenticate is not kept.
        if (serverUri.isPresent() && password.isPresent())
            owner.authenticate(new WiperAccountContainer(login, (String) password.get(), (URI) serverUri.get(), accountId, false));
    }

    @Override
    public void onFailure(Throwable thrown) {
        OnBoardingCallbackActivity.logger.error("Failed to confirm account due to error", thrown);
        String message;
        // Codes 103, 105 and 125 show incorrect_code, and 117 shows duplicated_phone; 119 and any
        // other code both end up showing internal_server_error, 119 explicitly and the others
        // through the empty-message fallback.
        switch (WiperApiException.getErrorCode(thrown)) {
            case 103:
            case 105:
            case 125:
                message = owner.getResources().getString(R.string.incorrect_code);
                break;
            case 117:
                message = owner.getResources().getString(R.string.duplicated_phone);
                break;
            case 119:
                message = owner.getResources().getString(R.string.internal_server_error);
                break;
            default:
                message = "";
        }
        if (StringUtils2.isNotEmpty(message))
            AndroidHelpers.showError(owner, message);
        else
            AndroidHelpers.showError(owner, owner.getString(R.string.internal_server_error));
        // After the error, the sign-up fragment is shown again with isPasswordReset false.
        owner.showInputStep();
    }
}
