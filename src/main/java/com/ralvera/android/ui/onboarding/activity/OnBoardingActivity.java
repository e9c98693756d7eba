/*
 * Drives the network side of onboarding: choosing where to start, logging in with an account, and
 * reporting failures through dialogs. startOnBoarding creates the account controller and server
 * state, then resumes an existing step, tries auto-login when the client service can auto-connect,
 * or shows the start step. authenticate connects with an account and, on the application's
 * main-thread executor, either records the login and finishes or shows an error and returns to a
 * login step. AutoLoginCallback handles auto-login results with the same dialog helpers. Back
 * navigation moves between onboarding steps, and a fragment relayout that fails on a configuration
 * change is retried on resume.
 */
package com.ralvera.android.ui.onboarding.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.Toast;

import com.google.common.base.Functions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.AccountController;
import com.ralvera.AnalyticsEvents;
import com.ralvera.AndroidHelpers;
import com.ralvera.BackupAwareAccountController;
import com.ralvera.ErrorReporter;
import com.ralvera.GeneralUtils;
import com.ralvera.MainThreadExecutor;
import com.ralvera.ServerConnectionProvider;
import com.ralvera.android.app.account.WiperAccount;
import com.ralvera.android.app.account.WiperAccountContainer;
import com.ralvera.WiperClient;
import com.ralvera.WiperClient2;
import com.ralvera.WiperLink;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.client.service.WiperClientService;
import com.ralvera.android.ui.MainActivity;
import com.ralvera.android.ui.UIConstants;
import com.ralvera.core.connection.WiperApiException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public class OnBoardingActivity extends OnBoardingCallbackActivity {

    static final Logger logger = LoggerFactory.getLogger(OnBoardingActivity.class);

    /**
     * Assigned in startOnBoarding; the failure paths in authenticate and AutoLoginCallback use it,
     * so they depend on startOnBoarding having run first.
     */
    AccountController accountController;

    /**
     * A finishing activity gets only a long toast with the message, through the application
     * context, and neither action runs. Otherwise the dialog cannot be cancelled, so one of the
     * two buttons must be chosen; each runs its action and then dismisses the dialog.
     */
    final void showDialog(int title, int message, final ButtonAction positiveAction, final ButtonAction negativeAction) {
        if (isFinishing()) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
        else {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(positiveAction.labelResId, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            positiveAction.run();
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(negativeAction.labelResId, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            negativeAction.run();
                            dialogInterface.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }

    final void showNetworkError(ButtonAction retryAction, ButtonAction cancelAction) {
        showDialog(R.string.network_error_title,
                R.string.network_error_text,
                retryAction, cancelAction);
    }

    /**
     * Shared by authenticate and AutoLoginCallback, so both treat codes 103 and 105 as a wrong
     * login or password.
     */
    static boolean isInvalidCredentials(WiperApiException e) {
        return e.getError().code == 103 || e.getError().code == 105;
    }

    /**
     * Retry repeats the same login. Cancel goes to the login step for a stored account container, and
     * otherwise clears the activity stack.
     */
    private void showRetry(final WiperAccount account) {
        // Retry calls authenticate again with the same account, which shows loading and starts a
        // new connection.
        final Runnable retryAction = new Runnable() {
            @Override
            public void run() {
                authenticate(account);
            }
        };
        final Runnable cancelAction = new Runnable() {

            @Override
            public void run() {
                if (account instanceof WiperAccountContainer) {
                    showPrefilledLoginStep(account.getLogin());
                }
                else {
                    WiperApplication.getInstance().clearActivityStack();
                }
            }
        };
        showNetworkError(
                ButtonAction.of(R.string.try_again, retryAction),
                ButtonAction.of(android.R.string.cancel, cancelAction)
        );
    }

    @Override
    protected final ListenableFuture<Void> authenticate(final WiperAccount account) {
        logger.info("About to login using account: {}", account);
        showLoading();

        final WiperApplication application = WiperApplication.getInstance();
        MainThreadExecutor executor = application.getExecutor();
        ListenableFuture<WiperClient> loginFuture = WiperClientService.connect(account);
        Futures.addCallback(loginFuture, new FutureCallback<WiperClient>() {
            @Override
            public void onSuccess(WiperClient client) {
                // Records the login with the id of the client's current user before the activity
                // finishes.
                serverState.onLoginByAccount(account, WiperClient2.CURRENT_USER.apply(client).getId());
                // The log-in event is tracked only for account containers logged in by username,
                // not for other successful logins.
                if (account instanceof WiperAccountContainer
                        && ((WiperAccountContainer) account).loginByUsername) {
                    trackEvent(AnalyticsEvents.LOG_IN_TO_ACCOUNT);
                }
                finishWithSuccess();
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (throwable instanceof WiperApiException) {
                    WiperApiException apiException = (WiperApiException) throwable;
                    // For example, code 103 shows the invalid login message, code 119 shows the
                    // retry dialog, and code 500 shows the exception itself.
                    if (isInvalidCredentials(apiException)) {
                        AndroidHelpers.showError(
                                OnBoardingActivity.this,
                                getString(R.string.invalid_login_password)
                        );
                    }
                    else if (apiException.getError().code == 119) {
                        showRetry(account);
                    }
                    else {
                        AndroidHelpers.showException(OnBoardingActivity.this, apiException);
                    }
                    // Every API failure, including 119, also opens the login step and removes the stored
                    // account, after the specific error has been shown.
                    showPrefilledLoginStep(account.getLogin());
                    accountController.removeCurrentAccount();
                }
                else {
                    // Failures that are not API errors, such as a lost connection, offer a retry
                    // with the same account object even though the stored account is removed.
                    showRetry(account);
                    accountController.removeCurrentAccount();
                }
                // Logged after either branch, so every failure is written to the log.
                logger.error("Login error: {}", GeneralUtils.describeThrowable(throwable));
            }
        }, executor);
        return Futures.transform(loginFuture, Functions.constant(GeneralUtils.nullVoid));
    }

    /**
     * Pairs a button label resource with the work done when that button is pressed; of wraps any
     * Runnable.
     */
    static abstract class ButtonAction implements Runnable {

        private final int labelResId;

        public ButtonAction(int labelResId) {
            this.labelResId = labelResId;
        }

        public static ButtonAction of(int labelResId, final Runnable action) {
            return new ButtonAction(labelResId) {
                @Override

                public void run() {
                    action.run();
                }
            };
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing onboarding instance instead of stacking a new
     * one; the result arrives with request code UIConstants.LOGIN_REQUEST_CODE.
     */
    public static void start(Activity activity) {
        OnBoardingActivity_.newBuilder((Context) activity)
                .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .startForResult(UIConstants.LOGIN_REQUEST_CODE);
    }

    /**
     * The account controller and server state are created before either branch, so that login
     * and the login step can use them. An existing fragment means the flow resumes at that step
     * instead of choosing a start.
     */
    protected final void startOnBoarding() {
        accountController = BackupAwareAccountController.create(WiperApplication.getInstance());
        serverState = new ServerConnectionProvider(accountController);
        // With no current step, the start is chosen from whether an existing account can
        // auto-connect.
        if (currentFragment == null) {
            logger.info("Registration chooses where to start...");
            if (WiperClientService.canAutoConnect()) {
                logger.info("Trying to auto-connect with existing account");
                showLoading();
                final WiperApplication application = WiperApplication.getInstance();
                // Auto-connect waits until the client service is bound. If binding fails, the
                // error is reported and the start step is shown instead.
                Futures.addCallback(application.clientService.whenConnected(), new FutureCallback<WiperClientService>() {
                    @Override
                    public void onSuccess(WiperClientService service) {
                        logger.info("Performing auto-login for known user");
                        // The spinner is shown before the auto-connect result arrives; any failure is
                        // handled by AutoLoginCallback dialogs.
                        showSpinner();
                        Futures.addCallback(WiperClientService.autoConnect(), new AutoLoginCallback(OnBoardingActivity.this, application, service), application.getExecutor());
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        logger.error("On auto-connect we failed to bind to client service: {}", GeneralUtils.describeThrowable(throwable));
                        ErrorReporter.report(throwable);
                        showStartStep();
                    }
                }, application.getExecutor());
            }
            else {
                logger.info("No known account found, starting registration from ground");
                showStartStep();
            }
        }
        else {
            logger.info("Registration continues from step {}", currentFragment);
            setCurrentFragment(currentFragment);
        }
    }

    @Override
    public void onBackPressed() {
        // For example, back from the country picker returns to the input step, from sign-up or
        // login to the start step, and from forgot password to the login step. On any other step
        // the task is moved to the back instead of finishing the activity.
        if (currentFragment == getCountryPickerFragment()) {
            showInputStep();
        }
        else if (currentFragment == getSignUpFragment()) {
            showStartStep();
        }
        else if (currentFragment == getLoginFragment()) {
            showStartStep();
        }
        else if (currentFragment == getForgotPasswordFragment()) {
            showLoginStep();
        }
        else {
            moveTaskToBack(true);
        }
        // do not call super
    }

    /**
     * Set when relayout fails during a configuration change; it is cleared only after the relayout
     * in onResume returns.
     */
    private boolean needsRetry;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Relayout of the fragment can fail during a configuration change; the failure is
            // recorded and the relayout is retried in onResume.
            relayoutCurrentFragment();
        }
        catch (Exception e) {
            needsRetry = true;
            logger.debug("Got exception: ", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // saved state is deliberately not passed on
        super.onCreate(null);

        // The action bar is hidden only when the activity has one.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        getWindow().setBackgroundDrawableResource(R.drawable.wiper_background_white);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (needsRetry) {
            relayoutCurrentFragment();
            needsRetry = false;
        }

        // The main activity may not exist, so its reference is checked before its pending URI is
        // read.
        MainActivity activity = MainActivity.getInstance().get();

        if (activity != null && activity.pendingUri.isPresent()) {
            WiperLink link = WiperLink.parse(activity.pendingUri.get().toString());
            // Only email confirmation links are handled here; any other pending link is left
            // unchanged.
            if (link != null && link.isEmailConfirmation()) {
                WiperApplication.getInstance().navigator.linkHandler.handleLink(link);
            }
        }
    }
}
