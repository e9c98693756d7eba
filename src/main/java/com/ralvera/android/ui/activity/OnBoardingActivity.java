/*
 * Runs first-run onboarding and sign-in: it shows the welcome, register, country picker and
 * confirmation screens, registers an account, confirms it with a PIN or a link, and then logs in.
 * Only one fragment shows at a time; all screen changes go through setCurrentFragment, which keeps
 * currentFragment in step with the content container. Registration and confirmation work is done
 * by RegistrationController over AccountController, and each future's callback moves to the next
 * screen. A confirmed or stored account goes through login, which creates a client, connects it
 * and finishes with RESULT_OK.
 */
package com.ralvera.android.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.R;
import com.ralvera.android.app.AndroidAppNavigationController;
import com.ralvera.android.app.MixPanel.Event;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.account.AccountController;
import com.ralvera.android.app.account.WiperAccount;
import com.ralvera.android.app.link.WiperLink;
import com.ralvera.android.app.registration.RegistrationController;
import com.ralvera.android.ui.activity.base.WiperActivity;
import com.ralvera.android.ui.fragment.ConfirmRegistrationFragment;
import com.ralvera.android.ui.fragment.ConfirmRegistrationFragment_;
import com.ralvera.android.ui.fragment.CountryPickerFragment;
import com.ralvera.android.ui.fragment.ProgressDialogFragment;
import com.ralvera.android.ui.fragment.ProgressFragment;
import com.ralvera.android.ui.fragment.RegisterFragment;
import com.ralvera.android.ui.fragment.RegisterFragment_;
import com.ralvera.android.ui.fragment.WelcomeFragment;
import com.ralvera.android.ui.fragment.WelcomeFragment_;
import com.ralvera.android.utils.Android;
import com.ralvera.MainThreadExecutor;
import com.ralvera.KeyboardUtils;
import com.ralvera.client.WiperClient;
import com.ralvera.core.connection.WiperApiException;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;

@SuppressLint("Registered")
public class OnBoardingActivity extends WiperActivity implements AndroidAppNavigationController.RegistrationConfirmReaction,
        ConfirmRegistrationFragment.Callback, CountryPickerFragment.Callback, RegisterFragment.Callback,
        WelcomeFragment.Callback {

    /**
     * Created in onCreate and shared with registrationController, so stored accounts and newly
     * confirmed ones come from the same place.
     */
    private AccountController accountController;
    protected ViewGroup loginProgress;
    protected ViewGroup content;

    private RegistrationController registrationController;
    /**
     * The fragment now in R.id.content, or null before the first switch. The back, relayout and
     * switch logic compare against it by identity.
     */
    private Fragment currentFragment;
    /**
     * Set when a relayout on configuration change throws, so onResume can try it once more.
     */
    private boolean needsRelayout;

    /**
     * Each screen is built once per activity and reused on every switch, so state such as the
     * chosen country code or registration email stays on the instance.
     */
    private final WelcomeFragment welcomeFragment = WelcomeFragment_.builder().build();
    private final RegisterFragment registerFragment = RegisterFragment_.builder().build();
    private final ConfirmRegistrationFragment confirmRegistrationFragment = ConfirmRegistrationFragment_.builder().build();
    private final ProgressFragment progressFragment = ProgressFragment.create();
    private final CountryPickerFragment countryPickerFragment = CountryPickerFragment.build();

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an onboarding instance already in the task and clears any
     * activities above it, instead of stacking a second copy.
     */
    public static void actionStartForResult(Activity activity, int requestCode) {
        OnBoardingActivity_.intent(activity)
                .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .startForResult(requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().hide();

        accountController = new AccountController(this);
        registrationController = new RegistrationController(accountController);
        // Registers this activity as the registration-confirm reaction. onDestroy clears it so the
        // navigation controller does not keep a destroyed activity.
        WiperApplication.getInstance().getNavigationController().setRegistrationConfirmReaction(this);
        // Callbacks are set on every create because the fragment fields are new instances each
        // time the activity is recreated.
        welcomeFragment.setCallback(this);
        registerFragment.setCallback(this);
        confirmRegistrationFragment.setCallback(this);
        countryPickerFragment.setCallback(this);
        // Fragments restored by the system are not the instances held here, so they are removed
        // before the start fragment is set up.
        if (savedInstanceState != null) {
            Fragment restored = getFragmentManager().findFragmentById(R.id.content);
            if (restored != null) {
                getFragmentManager().beginTransaction().remove(restored).commit();
            }
        }
        // currentFragment is a fresh field here, so this normally goes to setupStartFragment.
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
        // If MainActivity holds a pending navigation URI that parses as a confirm link, it is
        // passed to the navigation controller each time onboarding resumes. Other link kinds are
        // ignored here.
        MainActivity mainActivity = MainActivity.getInstance().get();
        if (mainActivity != null) {
            if (mainActivity.getNavigationUri().isPresent()) {
                WiperLink link = WiperLink.parse(mainActivity.getNavigationUri().get().toString());
                if (link.isConfirmLink()) {
                    WiperApplication.getInstance().getNavigationController().handleWiperLink(link);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        WiperApplication.getInstance().getNavigationController().setRegistrationConfirmReaction(null);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // If the detach and attach fail, the work moves to onResume rather than being dropped.
        try {
            relayoutCurrentFragment();
        } catch (Exception e) {
            needsRelayout = true;
            log.debug("Got exception: ", e);
        }
    }

    /**
     * Detaching and then re-attaching the same fragment rebuilds its view, so it inflates layouts
     * for the new configuration. Each step is a separate commit, and nothing happens when no
     * fragment is showing.
     */
    protected void relayoutCurrentFragment() {
        if (currentFragment != null) {
            getFragmentManager().beginTransaction().detach(currentFragment).commit();
            getFragmentManager().beginTransaction().attach(currentFragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Only the country picker has a previous screen. Every other screen sends the task to the
        // background instead of finishing, so Back never returns a result to the caller.
        if (currentFragment == countryPickerFragment) {
            setCurrentFragment(registerFragment);
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * A stored account skips the welcome screen and goes straight to login.
     */
    private void setupStartFragment() {
        WiperAccount account = accountController.getAccount();
        if (account == null) {
            setCurrentFragment(welcomeFragment);
        } else {
            login(account);
        }
    }

    private void setCurrentFragment(Fragment fragment) {
        // Switching to the same instance does nothing, so repeated calls do not add the fragment
        // twice.
        if (currentFragment != fragment) {
            // Removing the old fragment and adding the new one in a single transaction keeps only
            // one fragment in R.id.content.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            if (currentFragment != null) {
                KeyboardUtils.hideKeyboard(this);
                transaction.remove(currentFragment);
            }
            currentFragment = fragment;
            if (currentFragment != null) {
                transaction.add(R.id.content, currentFragment);
            }
            transaction.commit();
            log.debug("Current fragment changed: {}", this.currentFragment);
        }
    }

    /**
     * Shows the progress screen, then chains two async steps: client creation, then connect in
     * loginWithClient. Both callbacks run on the application's main-thread executor, and any
     * failure goes to onLoginFailure with the same account.
     */
    private void login(final WiperAccount account) {
        setCurrentFragment(progressFragment);
        final WiperApplication application = WiperApplication.getInstance();
        MainThreadExecutor executor = application.getExecutor();
        Futures.addCallback(createWiperClient(account, application), new FutureCallback<WiperClient>() {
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
        MainThreadExecutor executor = application.getExecutor();
        Futures.addCallback(client.connect(), new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean done) {
                // The application gets the connected client before the activity finishes with
                // RESULT_OK.
                application.loggedIn(client);
                handleSuccess();
            }

            @Override
            public void onFailure(Throwable error) {
                onLoginFailure(error, account);
            }
        }, executor);
    }

    /**
     * Rethrowing the Throwable lets catch clauses sort it by type. A WiperApiException means the
     * server rejected the session, so the account is dropped. Any other failure offers a retry.
     * The finally block logs the error in either case.
     */
    private void onLoginFailure(Throwable error, WiperAccount account) {
        try {
            throw error;
        } catch (WiperApiException e) {
            handleWiperLoginError(account, e);
        } catch (Throwable t) {
            retryLogin(account);
        } finally {
            log.debug("Login error: ", error);
        }
    }

    /**
     * Try again runs the whole login again from client creation. Cancel removes the account and
     * falls back to the register screen.
     */
    private void retryLogin(final WiperAccount account) {
        retryOperationDialog(new Runnable() {
            @Override
            public void run() {
                login(account);
            }
        }, new Runnable() {
            @Override
            public void run() {
                accountController.removeAccount(account);
                setCurrentFragment(registerFragment);
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so the user has to choose one of the two buttons. Each
     * button runs its action before the dialog is dismissed.
     */
    private void retryOperationDialog(final Runnable repeatAction, final Runnable cancelAction) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.network_error_title)
                .setMessage(R.string.network_error_text)
                .setCancelable(false)
                .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        repeatAction.run();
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
                .create();
        dialog.show();
    }

    private void handleSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onTermsOfServiceAccepted() {
        setCurrentFragment(registerFragment);
    }

    @Override
    public void onRegisterClicked(final String email, final String phone, URI endpoint) {
        // The progress dialog is tied to the same future, which the callbacks below also use, so
        // it closes when registration ends either way.
        ListenableFuture<Void> registering = registrationController.register(endpoint, email, phone);
        ProgressDialogFragment.show(this, R.string.registering, R.string.please_wait, registering);
        Futures.addCallback(registering, new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void res) {
                // A blank phone, including one made only of spaces, counts as email-only
                // registration for tracking.
                if (StringUtils.isBlank(phone)) {
                    track(Event.REGISTERED(Event.RegistrationMethod.EMAIL));
                } else {
                    track(Event.REGISTERED(Event.RegistrationMethod.EMAIL_AND_PHONE));
                }

                // The email must be set before the switch so the confirmation screen can show it.
                confirmRegistrationFragment.setRegEmail(email);
                setCurrentFragment(confirmRegistrationFragment);
            }

            @Override
            public void onFailure(Throwable t) {
                Android.showExceptionDialog(OnBoardingActivity.this, t);
            }
        }, WiperApplication.getInstance().getExecutor());
    }

    @Override
    public void onRetryRegistrationClicked() {
        track(Event.RETRY_REGISTER_CLICKED);
        // Clears the controller's pending registration before going back to the form.
        registrationController.reset();
        setCurrentFragment(registerFragment);
    }

    @Override
    public void onPinSubmitted(String pin) {
        // PIN confirmation uses the controller's own pending registration state; compare the link
        // path below, which passes server, email and code. Only tracking is done here; progress,
        // login and error dialogs come from handleRegistrationConfirmation.
        ListenableFuture<WiperAccount> confirmation = registrationController.confirmRegistration(pin);
        Futures.addCallback(handleRegistrationConfirmation(confirmation), new FutureCallback<WiperAccount>() {
            @Override
            public void onSuccess(WiperAccount result) {
                track(Event.CONFIRMED_ACCOUNT(Event.ConfirmationMethod.CODE));
            }

            @Override
            public void onFailure(Throwable t) {
                // Only server errors are tracked as a wrong code; other failures, such as network
                // errors, are not tracked.
                if (t instanceof WiperApiException) {
                    track(Event.UNABLE_TO_CONFIRM(Event.ConfirmationFailureReason.INCORRECT_CODE));
                }
            }
        }, WiperApplication.getInstance().getExecutor());
    }

    /**
     * Link-based confirmation: the server URI, email and code come from the caller, not from the
     * registration form.
     */
    @Override
    public void confirmRegistration(URI serverUri, String email, String code) {
        ListenableFuture<WiperAccount> confirmation = registrationController.confirmRegistration(serverUri, email, code);
        Futures.addCallback(handleRegistrationConfirmation(confirmation), new FutureCallback<WiperAccount>() {
            @Override
            public void onSuccess(WiperAccount result) {
                track(Event.CONFIRMED_ACCOUNT(Event.ConfirmationMethod.EMAIL));
            }

            @Override
            public void onFailure(Throwable t) {
                if (t instanceof WiperApiException) {
                    track(Event.UNABLE_TO_CONFIRM(Event.ConfirmationFailureReason.INVALID_LINK));
                }
            }
        });
    }

    /**
     * Shared by both confirmation paths. It shows a progress dialog, and on success sets up user
     * guiding and logs in with the confirmed account. On failure it resets the confirmation screen
     * and shows an error. It returns the same future so callers can add their own tracking.
     */
    private ListenableFuture<WiperAccount> handleRegistrationConfirmation(ListenableFuture<WiperAccount> confirmation) {
        ProgressDialogFragment.show(this, R.string.confirming, R.string.please_wait, confirmation);
        Futures.addCallback(confirmation, new FutureCallback<WiperAccount>() {
            @Override
            public void onSuccess(WiperAccount account) {
                WiperApplication.getInstance().setupUserGuiding();
                login(account);
            }

            @Override
            public void onFailure(Throwable t) {
                confirmRegistrationFragment.reset();

                // A blank message means no known text exists for the error, so the generic
                // exception dialog is used.
                String message = getConfirmationErrorMessage(t);
                if (StringUtils.isNotBlank(message)) {
                    Android.showErrorDialog(OnBoardingActivity.this, message);
                } else {
                    Android.showExceptionDialog(OnBoardingActivity.this, t);
                }

            }
        }, WiperApplication.getInstance().getExecutor());

        return confirmation;
    }

    private ListenableFuture<WiperClient> createWiperClient(WiperAccount account, WiperApplication application) {
        return application.createNewClientAsync(account);
    }

    @Override
    public void onShowCountryPicker() {
        setCurrentFragment(countryPickerFragment);
    }

    @Override
    public void onCountrySelected(String countryCode) {
        // The code must be set on the register fragment before it is shown again, so the form
        // shows the chosen country.
        registerFragment.setCountryCode(countryCode);
        setCurrentFragment(registerFragment);
    }


    /**
     * Only WiperApiException carries a server code; anything else gives "", which the caller
     * treats as having no specific message.
     */
    private String getConfirmationErrorMessage(Throwable error) {
        if (error instanceof WiperApiException) {
            return getConfirmationErrorMessage((WiperApiException) error);
        } else {
            return "";
        }
    }

    private String getConfirmationErrorMessage(WiperApiException error) {
        // server error codes
        switch (error.getError().getCode()) {
            // 103 and 105 both map to the incorrect-code text, and 117 maps to the
            // duplicated-phone text. Any other code gives "" and leads to the generic exception
            // dialog.
            case 103:
            case 105:
                return getResources().getString(R.string.incorrect_code);
            case 117:
                return getResources().getString(R.string.duplicated_phone);
            default:
                return "";
        }
    }

    private void handleWiperLoginError(WiperAccount account, WiperApiException e) {
        // 103: session is no longer authorized on the server
        if (e.getError().getCode() == 103) {
            Android.showErrorDialog(this, getString(R.string.force_logged_out));
        } else {
            // Other server errors show the raw error and the server's message text.
            Android.showErrorDialog(this, "Got error from server: " + e.getError().toString() + ". " + e.getServerError());
        }
        // After any login error from the server, the user is sent to registration and the stored
        // account is removed, so the next start does not try it again.
        setCurrentFragment(registerFragment);
        accountController.removeAccount(account);
    }
}
