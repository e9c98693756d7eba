/*
 * Signs the user in to a server, either automatically with an account the AccountController
 * already holds or from the login, password and server URI typed into the form. initialize must
 * run after the view fields are bound. Both paths end in signInWithAccount, which swaps the form
 * for a progress view and connects a WiperClient asynchronously. On success it registers the
 * client with the application and finishes the host activity with RESULT_OK. On failure it shows
 * an error, removes the account and shows the form again.
 */
package com.ralvera.android.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.app.BuildInfo;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.account.AccountController;
import com.ralvera.android.app.account.WiperAccount;
import com.ralvera.android.utils.Android;
import com.ralvera.KeyboardUtils;
import com.ralvera.client.WiperClient;
import com.ralvera.core.connection.WiperApiException;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginFragment extends Fragment {

    private static final Logger log = LoggerFactory.getLogger(LoginFragment.class);

    private Callback callback;
    /**
     * Created in initialize. Every sign-in path and the failure cleanup use it, so initialize has
     * to run before any of them.
     */
    private AccountController androidAccountController;

    /**
     * Lets the host react to navigation. register forwards to onRegisterNewAccountClicked when a
     * callback is set.
     */
    public interface Callback {
        void onRegisterNewAccountClicked();
        void onConfirmRequired(String login, URI serverUri);
    }


    protected View loginForm;

    protected EditText passwordEdit;

    protected EditText loginEdit;

    protected View connectionProgressView;

    protected CheckBox validateCertsCheckbox;

    protected AutoCompleteTextView customServerEdit;

    public void initialize() {
        androidAccountController = new AccountController(getActivity());

        KeyboardListener keyboardListener = new KeyboardListener();
        passwordEdit.setOnEditorActionListener(keyboardListener);
        customServerEdit.setOnEditorActionListener(keyboardListener);

        // Certificate validation option is only shown in debug builds
        BuildInfo buildInfo = new BuildInfo(WiperApplication.getInstance());
        Android.setViewVisible(validateCertsCheckbox, buildInfo.isDebugable());

        autoSignInIfPossible();
    }

    private void autoSignInIfPossible() {
        WiperAccount androidAccount = androidAccountController.getAccount();

        if (androidAccount == null) {
            // Show default login view
            setConnecting(false);
        } else {
            signInWithAccount(androidAccount);
        }
    }

    private class KeyboardListener extends KeyboardUtils.EditorActionListener {
        @Override
        public boolean isActionAccepted(int actionId) {
            // Every editor action on the password or server field is treated as pressing sign in.
            onSignInClicked();
            return true;
        }
    }

    public void onSignInClicked() {

        // Closing keyboard
        KeyboardUtils.hideKeyboard(getActivity());

        signIn();
    }

    private void signIn() {
        String login = loginEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        String serverUriText = customServerEdit.getText().toString();

        boolean validateCerts = validateCertsCheckbox.isChecked();

        try {
            // Checks run in this order: blank server URI, URI syntax, blank login, blank password,
            // then password length. The first failure decides the message.
            Validate.notBlank(serverUriText, "Server uri can't be blank");
            URI serverUri = new URI(serverUriText);

            Validate.notBlank(login, "Login can't be blank");
            Validate.notBlank(password, "Password can't be blank");

            // Index 5 is valid only for passwords of at least six characters. For a five-character
            // password such as abcde, validIndex throws IndexOutOfBoundsException, which is not an
            // IllegalArgumentException, so the general catch shows the bare message without the
            // Illegal input prefix.
            Validate.validIndex(password, 5, "Password can't be shorter then 6 symbols");

            // The account id is not known before the first login; the session and resource ids
            // are generated when the account is first read.
            final com.ralvera.AccountController.AccountParams params = new com.ralvera.AccountController.AccountParams();
            params.login = login;
            params.password = password;
            params.serverUri = serverUri;
            params.validCertsRequired = validateCerts;
            // The account is created before connecting. If the connection later fails,
            // signInWithAccount removes this account again.
            WiperAccount wiperAccount = androidAccountController.createAccount(params);
            signInWithAccount(wiperAccount);
        } catch (URISyntaxException e) {
            Android.showErrorDialog(getActivity(), "Invalid syntax of server uri: " + serverUriText);
            setConnecting(false);
        } catch (IllegalArgumentException e) {
            Android.showErrorDialog(getActivity(), "Illegal input: " + e.getMessage());
            setConnecting(false);
        } catch (Exception e) {
            Android.showErrorDialog(getActivity(), e.getMessage());
            setConnecting(false);
        }
    }

    private void signInWithAccount(final WiperAccount account) {
        // Hides the form and shows the progress view until the connect future completes.
        setConnecting(true);

        final WiperApplication application = WiperApplication.getInstance();
        final WiperClient wiperClient = new WiperClient(account, application.getClientConfig(account));

        // The callback runs on the application's executor, not on the calling thread.
        ListenableFuture<Boolean> connectFuture = wiperClient.connect();
        Futures.addCallback(connectFuture, new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean connected) {
                // The Boolean result is not inspected, so any successful completion registers the
                // client and finishes the activity.
                application.loggedIn(wiperClient);
                handleSuccess();
            }

            @Override
            public void onFailure(Throwable throwable) {
                try {
                    // Rethrowing lets the catch clauses pick the message by exception type. Server
                    // API errors show the error and the server detail; anything else shows its
                    // toString and is logged at debug level.
                    throw throwable;
                } catch (WiperApiException apiException) {
                    showErrorDialog("Got error from server: "  + apiException.getError().toString() + ". " + apiException.getServerError());
                } catch (Throwable internalException) {
                    showErrorDialog("Internal exception: " + internalException.toString());
                    log.debug("Internal error: ", internalException);
                } finally {
                    // Runs for every failure, including a failed automatic sign-in, so the stored
                    // account is removed and the form is shown again.
                    androidAccountController.removeAccount(account);
                    setConnecting(false);
                }
            }
        }, WiperApplication.getInstance().getExecutor());
    }

    private void handleSuccess() {
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    protected void register() {
        if (callback != null) {
            callback.onRegisterNewAccountClicked();
        }
    }

    private void setConnecting(boolean connecting) {
        // Toggle UI-state
        Android.setViewVisible(loginForm, !connecting);
        Android.setViewVisible(connectionProgressView, connecting);
    }

    private void showErrorDialog(String errorMessage) {
        new AlertDialog.Builder(getActivity())
            .setTitle("Connection error")
            .setMessage(errorMessage)
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
