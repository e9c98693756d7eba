/*
 * Handles the result of an auto-login future for OnBoardingActivity. On success the activity
 * finishes with success. On failure the error is logged and a dialog is chosen by the error.
 * Invalid credentials offer a retry or a return to the prefilled login step with the stored
 * account removed. API code 203 opens the update dialog. Anything else shows the network error
 * with retry or leave. Retry shows the spinner and attaches a new instance of this callback to a
 * fresh auto-connect, so repeated failures go through the same handling.
 */
package com.ralvera.android.ui.onboarding.activity;

import com.ralvera.UiUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.ralvera.GeneralUtils;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.client.service.WiperClientService;
import com.ralvera.core.connection.WiperApiException;

final class AutoLoginCallback implements FutureCallback<Object> {

    final OnBoardingActivity activity;
    final WiperApplication application;
    final WiperClientService service;

    AutoLoginCallback(OnBoardingActivity activity, WiperApplication application, WiperClientService service) {
        this.activity = activity;
        this.application = application;
        this.service = service;
    }

    @Override
    public void onSuccess(Object ignore) {
        activity.finishWithSuccess();
    }

    @Override
    public void onFailure(Throwable error) {
        OnBoardingActivity.logger.error("Failed to auto-login due to error: {}", GeneralUtils.describeThrowable(error));
        final OnBoardingActivity.ButtonAction retryAction = OnBoardingActivity.ButtonAction.of(R.string.try_again, new Runnable() {
            @Override
            public void run() {
                OnBoardingActivity.logger.info("Performing auto-login for known user");
                activity.showSpinner();
                Futures.addCallback(WiperClientService.autoConnect(), new AutoLoginCallback(activity, application, service), application.getExecutor());
            }
        });
        // Codes 103 and 105 count as invalid credentials; code 203 is checked only when the error
        // is not one of these.
        if (error instanceof WiperApiException && OnBoardingActivity.isInvalidCredentials((WiperApiException) error)) {
            activity.showDialog(R.string.error,
                    R.string.invalid_login_password,
                    retryAction,
                    OnBoardingActivity.ButtonAction.of(android.R.string.cancel, new Runnable() {
                        @Override
                        public void run() {
                            // The login is read from the current account before that account is
                            // removed, so the login step is prefilled with it.
                            activity.showPrefilledLoginStep(activity.accountController.getAccount().getLogin());
                            activity.accountController.removeCurrentAccount();
                        }
                    }));
        }
        else if (error instanceof WiperApiException && ((WiperApiException) error).getError().code == 203) {
            UiUtils.showUpdateDialog(false);
        }
        else {
            // The "later" choice clears the activity stack instead of retrying.
            activity.showNetworkError(retryAction, OnBoardingActivity.ButtonAction.of(R.string.later, new Runnable() {
                @Override
                public void run() {
                    WiperApplication.getInstance().clearActivityStack();
                }
            }));
        }
    }
}
