/*
 * Drives the sign-in half of onboarding. onCreate builds an AccountController and a
 * RegistrationController, registers this activity as the registration-confirm reaction, then shows
 * the welcome screen or logs in with a stored account. login creates a WiperClient asynchronously;
 * loginWithClient then picks firstLogin, which also creates the Android account, or a plain
 * connect, and both end in the complete-profile check or a finished activity. onLoginFailure sorts
 * failures: API errors get a message and the stored account is dropped, other errors get a retry
 * dialog. Back presses step between onboarding screens by hand instead of finishing the activity.
 */
package com.ralvera.android.ui.activity.onboarding;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.account.AccountController;
import com.ralvera.android.app.account.WiperAccount;
import com.ralvera.android.app.account.WiperAccountContainer;
import com.ralvera.android.app.link.WiperLink;
import com.ralvera.android.app.registration.RegistrationController;
import com.ralvera.android.ui.activity.MainActivity;
import com.ralvera.android.utils.Android;
import com.ralvera.client.CurrentUser;
import com.ralvera.client.WiperClient;
import com.ralvera.core.connection.WiperApiException;
import com.ralvera.ApiError;
import com.ralvera.utils.Try;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("Registered")
public class OnBoardingActivity extends OnBoardingCallbackActivity {

    private static final Logger log = LoggerFactory.getLogger(OnBoardingActivity.class);

    /**
     * Set when a relayout during a configuration change throws; onResume retries the relayout once
     * and clears the flag.
     */
    private boolean needsRelayout;

    private AccountController accountController;

    /**
     * CLEAR_TOP together with SINGLE_TOP brings an existing instance to the top instead of
     * stacking a second copy; the caller gets RESULT_OK when handleSuccess finishes the activity.
     */
    public static void actionStartForResult(Activity activity, int requestCode) {
        OnBoardingActivity_.intent(activity)
                .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .startForResult(requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        WiperApplication app = WiperApplication.getInstance();
        // Both controllers must exist before the start fragment is chosen, because login and the
        // registration callbacks use them; the reaction registered here is cleared in onDestroy.
        accountController = new AccountController(app);
        registrationController = new RegistrationController(accountController);
        app.getNavigationController().setRegistrationConfirmReaction(this);

        // A null currentFragment means a fresh start and a start screen is chosen; otherwise the
        // existing fragment is attached again.
        if (currentFragment == null) {
            setupStartFragment();
        } else {
            setCurrentFragment(currentFragment);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (needsRelayout) {
            relayoutCurrentFragment();
            needsRelayout = false;
        }

        //try to handle navigation, if it is not YET handled
        MainActivity mainActivity = MainActivity.getInstance().get();
        // A pending navigation URI on MainActivity is parsed here and passed to the navigation
        // controller only when it is a confirm link; unparsable links (null) and other links are
        // ignored here.
        if (mainActivity != null && mainActivity.getNavigationUri().isPresent()) {
            WiperLink wiperLink = WiperLink.parse(mainActivity.getNavigationUri().get().toString());
            if (wiperLink != null && wiperLink.isConfirmLink()) {
                WiperApplication.getInstance().getNavigationController().handleWiperLink(wiperLink);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy so the navigation controller holds no reference to this
        // destroyed activity.
        WiperApplication.getInstance().getNavigationController().setRegistrationConfirmReaction(null);

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Any exception from the relayout is logged and the work is deferred to onResume through
        // needsRelayout.
        try {
            relayoutCurrentFragment();
        } catch (Exception ex) {
            needsRelayout = true;
            log.debug("Got exception: ", ex);
        }
    }

    protected void homeClicked() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back from the country picker returns to the screen that opened it: the phone number
        // screen when isCountryNameReturn is true, otherwise the register screen. Register goes
        // back to sign-up, and every other screen moves the whole task to the background, keeping
        // the activity alive and returning no result.
        if (currentFragment == countryPickerFragment) {
            if (countryPickerFragment.isCountryNameReturn()) {
                CurrentUser currentUser = WiperApplication.getInstance().getWiperClient().getCurrentUser();
                showPhoneNumberFragment(Optional.fromNullable(currentUser));
            } else {
                showRegisterFragment();
            }
        } else if (currentFragment == registerFragment) {
            showSignUpFragment();
        } else {
            moveTaskToBack(true);
        }
    }

    private void setupStartFragment() {
        WiperAccount wiperAccount = accountController.getAccount();

        // No stored account means the welcome screen; a stored one is logged in directly.
        if (wiperAccount == null) {
            showWelcomeFragment();
        } else {
            login(wiperAccount);
        }
    }

    @Override
    protected void login(final WiperAccount account) {
        if (!completeProfile) {
            showLoadingFragment();
        }

        final WiperApplication application = WiperApplication.getInstance();
        final Executor executor = application.getExecutor();
        // Both callbacks run on the application's executor; failure passes the same account on so
        // a retry can call login with it again.
        ListenableFuture<WiperClient> client = application.createNewClientAsync(account);
        Futures.addCallback(client, new FutureCallback<WiperClient>() {
            @Override
            public void onSuccess(WiperClient client) {
                loginWithClient(client, account);
            }

            @Override
            public void onFailure(Throwable t) {
                onLoginFailure(t, account);
            }
        }, executor);
    }

    private void loginWithClient(final WiperClient client, final WiperAccount account) {
        final WiperApplication application = WiperApplication.getInstance();
        final Executor executor = application.getExecutor();

        // The email read is wrapped in Try, so a thrown exception counts as not found through
        // or(true) below. Example: a blank email or an exception both give true and lead to
        // firstLogin.
        Try<Boolean> accountNotFoundInDB = Try.of(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StringUtils.isBlank(client.getAccountController().getMyAccount().getEmail());
            }
        });

        //Accounts without a known email, or freshly registered ones, go through first login
        boolean accountIsEmpty = accountNotFoundInDB.or(true);
        // handleRegistrationConfirmation logs in with a WiperAccountContainer, so logins started
        // right after confirmation take firstLogin as well.
        if (accountIsEmpty || account instanceof WiperAccountContainer) {
            firstLogin(client, account);
        } else {
            // Kept in the shared field so onFacebookFinishWizard can tell whether connecting has
            // finished.
            connectionFuture = client.connect();
            Futures.addCallback(connectionFuture, new FutureCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    // Either the complete-profile screen is shown or, when completeProfile is
                    // false, the activity finishes with RESULT_OK.
                    application.loggedIn(client);

                    showCompleteProfileIfNeeded(client.getCurrentUser());
                    handleSuccessIfCompleteProfile();
                }

                @Override
                public void onFailure(Throwable t) {
                    onLoginFailure(t, account);
                }
            }, executor);
        }
    }

    private void firstLogin(final WiperClient client, final WiperAccount account) {
        showSpinner();

        final WiperApplication application = WiperApplication.getInstance();
        final Executor executor = application.getExecutor();
        connectionFuture = client.connect();
        Futures.addCallback(connectionFuture, new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                application.loggedIn(client);

                // Posted to the executor, so it may still be running when handleSuccess finishes
                // the activity.
                createAndroidAccount(client, account);

                showCompleteProfileIfNeeded(client.getCurrentUser());
                handleSuccessIfCompleteProfile();
            }

            @Override
            public void onFailure(Throwable t) {
                onLoginFailure(t, account);
            }
        }, executor);
    }

    private void createAndroidAccount(final WiperClient client, final WiperAccount account) {
        WiperApplication.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                CurrentUser user = client.getCurrentUser();
                registrationController.createNewAccount(account, user.getID());
            }
        });
    }

    /**
     * Rethrowing inside try lets the catch clauses sort the failure by type; the finally block
     * logs every failure either way.
     */
    private void onLoginFailure(Throwable error, final WiperAccount account) {
        try {
            throw error;
        } catch (WiperApiException ex) {
            handleWiperLoginError(account, ex);
        } catch (Throwable t) {
            retryLogin(account);
        } finally {
            log.debug("Login error: ", error);
        }
    }

    /**
     * Try again repeats the whole login, including creating a new client; cancel clears the
     * application's activity stack.
     */
    private void retryLogin(final WiperAccount account) {
        retryOperationDialog(
                new Runnable() {
                    @Override
                    public void run() {
                        login(account);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        WiperApplication.getInstance().clearActivityStack();
                    }
                }
        );
    }

    private void retryOperationDialog(final Runnable retryAction, final Runnable cancelAction) {
        // Not cancelable, so the user must pick a button; each action runs before the dialog is
        // dismissed.
        new AlertDialog.Builder(this)
                .setTitle(R.string.network_error_title)
                .setMessage(R.string.network_error_text)
                .setCancelable(false)
                .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        retryAction.run();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelAction.run();
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    private void handleWiperLoginError(WiperAccount account, WiperApiException ex) {
        ApiError error = ex.getError();
        // Code 103 shows the force_logged_out message, 119 opens the retry dialog, and any other
        // code shows the exception. In all three cases the sign-up screen is then shown and
        // removal of the stored account is attempted.
        if (error.getCode() == 103) {
            Android.showErrorDialog(this, getString(R.string.force_logged_out));
        } else if (error.getCode() == 119) {
            retryLogin(account);
        } else {
            Android.showExceptionDialog(this, ex);
        }

        showSignUpFragment();
        accountController.tryRemoveCurrentAccount();
    }
}
