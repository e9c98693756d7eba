/*
 * Drives a login form: it checks the login address and password, shows an error and a shake for
 * bad input, and passes the lower-cased login and the password to a LoginListener. The future the
 * listener returns keeps a second submit from starting. Subclasses bind the views and
 * shakeAnimation, then call initViews, and call updateLoginButton on text changes. Submit is
 * reached from the button or from the password field's keyboard action. On restore, saved text is
 * put back, then the one-shot prefilledLogin and clearPassword settings override it, and focus
 * moves to the first field still needing input.
 */
package com.ralvera;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.tracking.Properties;

import java.util.Locale;

import javax.annotation.Nonnull;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

public class BaseLoginFragment extends BaseFragment {
    /**
     * Builds a LoginFragment with the builder's default arguments and attaches the listener
     * directly. The listener lives only in a field, not in the arguments bundle. While it is null,
     * submit only logs and requestPasswordReset does nothing.
     */
    public static final Function<LoginListener, BaseLoginFragment> FACTORY = new Function<LoginListener, BaseLoginFragment>() {
        @Override
        public BaseLoginFragment apply(@Nonnull LoginListener listener) {
            final LoginFragment.Builder builder = LoginFragment.createBuilder();
            final LoginFragment fragment = new LoginFragment();
            fragment.setArguments(builder.args());
            fragment.listener = listener;
            return fragment;
        }
    };
    /**
     * Applied once in onViewStateRestored and then reset to absent, so it overrides restored text
     * only on the next creation.
     */
    public Optional<String> prefilledLogin = Optional.absent();
    /**
     * One-shot flag: onViewStateRestored clears the password field and resets this to false.
     */
    public boolean clearPassword;
    protected Button loginButton;
    protected EditText loginField;
    protected TextView errorView;
    protected EditText passwordField;
    protected Animation shakeAnimation;
    LoginListener listener;
    private boolean hasInitializedFocus;
    /**
     * Holds the in-flight login request; while it reports a future, submit only logs and returns.
     */
    private final CancellableTask<Void> requestHolder = CancellableTask.createNoOp();

    private static Animation createSlideInAnimation(Context context, int startOffset) {
        final Animation result = AnimationUtils.loadAnimation(context, R.anim.sign_up_move_right);
        result.setStartOffset(startOffset);
        return result;
    }

    /**
     * Valid only when the lower-cased login passes the address predicate and the password is not
     * empty; for example a well-formed address with an empty password is still invalid.
     */
    private boolean isInputValid() {
        return UiUtils.validAddressPredicate.apply(getLogin()) && UiUtils.nonEmptyPredicate.apply(passwordField.getText().toString());
    }

    /**
     * Lower-cases with a fixed Locale.US so the result does not depend on the device locale, where
     * rules such as the Turkish dotted and dotless i would change letters. The same value is
     * validated and sent to onLogin.
     */
    private String getLogin() {
        return loginField.getText().toString().toLowerCase(Locale.US);
    }

    /**
     * Needs loginField, passwordField, errorView and shakeAnimation already set, since each is
     * dereferenced here. The action bar is styled only when getSupportActionBar returns a present
     * value.
     */
    protected final void initViews() {
        for (final ActionBar bar : getSupportActionBar().asSet()) {
            bar.setTitle(getResources().getString(R.string.login));
            bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            bar.setDisplayHomeAsUpEnabled(true);
            bar.show();
        }

        loginField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, final boolean hasFocus) {
                // INVISIBLE rather than GONE keeps the error's space in the layout so the form
                // does not jump. The error is shown only when focus leaves an invalid login.
                if (hasFocus) {
                    errorView.setVisibility(View.INVISIBLE);
                } else if (!UiUtils.validAddressPredicate.apply(getLogin())) {
                    loginField.startAnimation(shakeAnimation);
                    errorView.setText(R.string.incorrect_login);
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Valid input submits. A valid login with an empty password shakes the password field.
        // Otherwise the login field shakes and takes focus. Returning true consumes every action.
        passwordField.setOnEditorActionListener(new KeyboardUtils.EditorActionListener() {
            @Override
            public boolean isActionAccepted(final int actionId) {
                if (isInputValid()) {
                    KeyboardUtils.hideKeyboard(getActivity());
                    submit();
                } else if (UiUtils.validAddressPredicate.apply(getLogin())) {
                    passwordField.startAnimation(shakeAnimation);
                } else {
                    loginField.startAnimation(shakeAnimation);
                    loginField.requestFocus();
                }
                return true;
            }
        });

        AndroidHelpers.asPasswordField(passwordField);

        // Runs once per fragment instance, so rebuilding the view does not move focus to the login
        // field again or replay the slide-in.
        if (!hasInitializedFocus) {
            hasInitializedFocus = true;
            loginField.requestFocus();
            KeyboardUtils.showKeyboard(getActivity(), loginField);

            final FragmentActivity activity = getActivity();
            loginField.startAnimation(createSlideInAnimation(activity, 0));
            // The password field starts 200 ms after the login field, so the two slide in one
            // after the other.
            passwordField.startAnimation(createSlideInAnimation(activity, 200));
        }
    }

    /**
     * Enables the button only while isInputValid holds, so it follows each text change.
     */
    protected final void updateLoginButton() {
        final boolean valid = isInputValid();
        ViewUtils.setEnabledView(loginButton, valid);
    }

    /**
     * A null listener or a pending request makes the call only log. Otherwise the future from
     * onLogin is stored in requestHolder, and the login button is handed with it to
     * ButtonReEnabler.
     */
    protected final void submit() {
        if (listener == null) {
            log.error("Invalid attempt to input login + password");
        } else if (requestHolder.hasFuture()) {
            log.debug("Already waiting for operation to complete");
        } else {
            final ListenableFuture<Void> future = listener.onLogin(getLogin(), passwordField.getText().toString());
            ButtonReEnabler.disableUntilDone(loginButton, requestHolder.setFuture(future));
            KeyboardUtils.hideKeyboard(getActivity());
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        // Both fields are saved as typed, the login not lower-cased, and are restored in
        // onViewStateRestored.
        outState.putString("login", loginField.getText().toString());
        outState.putString("password", passwordField.getText().toString());

        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Order matters: restored text comes first, then the prefilled login and the password
        // clearing override it. The fields' own view state (kept when the reused fragment was
        // replaced) is restored after onActivityCreated and before this.
        if (savedInstanceState != null) {
            loginField.setText(savedInstanceState.getString("login"));
            passwordField.setText(savedInstanceState.getString("password"));
        }
        if (prefilledLogin.isPresent()) {
            loginField.setText(prefilledLogin.get());
            prefilledLogin = Optional.absent();
        }
        if (clearPassword) {
            clearPassword = false;
            passwordField.setText("");
        }

        // A restored or prefilled login sends focus and the keyboard to the password; an empty
        // login keeps them on the login field.
        if (StringUtils2.isNotEmpty(loginField.getText())) {
            passwordField.requestFocus();
            KeyboardUtils.showKeyboard(getActivity(), passwordField);
        } else {
            loginField.requestFocus();
            KeyboardUtils.showKeyboard(getActivity(), loginField);
        }
    }

    /**
     * Passes the login text as typed, without lower-casing, and records the analytics event first.
     * With no listener nothing happens.
     */
    protected final void requestPasswordReset() {
        if (listener != null) {
            onEvent(AnalyticsEvents.forgotPasswordTapped(Properties.UsernameForgotPassword.LOGIN));
            listener.onForgotPassword(loginField.getText().toString());
        }
    }

    /**
     * The future from onLogin is kept in requestHolder, so submit rejects repeats while it is set.
     */
    public interface LoginListener {
        void onForgotPassword(final String username);

        ListenableFuture<Void> onLogin(final String username,
                                       final String password);
    }
}
