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

/**
 * Signup confirmation handler: on success it logs in with the new account, and on failure it shows
 * an error and returns to the input step.
 */
final class SignupConfirmationCallback implements FutureCallback {
    final OnBoardingCallbackActivity owner;

    SignupConfirmationCallback(OnBoardingCallbackActivity onboardingcallbackactivity) {
        owner = onboardingcallbackactivity;
    }

    @Override
    public void onSuccess(Object o) {
        LoginRequests.LoginResult result = (LoginRequests.LoginResult) o;
        WiperApplication.getInstance().pendingConnection = Optional.of(new OnBoardedUserGuiding());
        String s = result.getAccount().getEmail();
        String s1 = result.getAccount().getFacebookId();
        // A non-empty Facebook id takes priority over the email as the login name.
        if (!StringUtils2.isEmpty(s1))
            s = s1;
        AccountId accountid = result.getAccount().getID();
        Optional optional = owner.serverState.password;
        com.google.common.base.Optional optional1 = owner.serverState.serverUri;
        // Login only happens when both the password saved in signUp and the server URI are still
        // present; otherwise it is skipped silently.
        if (optional1.isPresent() && optional.isPresent())
            owner.authenticate(new WiperAccountContainer(s, (String) optional.get(), (URI) optional1.get(), accountid, false));
    }

    @Override
    public void onFailure(Throwable thrown) {
        OnBoardingCallbackActivity.logger.error("Failed to confirm account due to error", thrown);
        String s;
        // Codes 103, 105 and 125 share the incorrect-code message. Any unlisted code falls through
        // to the generic server error below.
        switch (WiperApiException.getErrorCode(thrown)) {
            case 103:
            case 105:
            case 125:
                s = owner.getResources().getString(R.string.incorrect_code);
                break;
            case 117:
                s = owner.getResources().getString(R.string.duplicated_phone);
                break;
            case 119:
                s = owner.getResources().getString(R.string.internal_server_error);
                break;
            default:
                s = "";
        }
        if (StringUtils2.isNotEmpty(s))
            AndroidHelpers.showError(owner, s);
        else
            AndroidHelpers.showError(owner, owner.getString(R.string.internal_server_error));
        owner.showInputStep();
    }
}
