/*
 * Holds one fragment per onboarding step, each created on first use and then reused, and shows one
 * at a time in the content frame. Step methods set fields on their fragment and then call
 * setCurrentFragment, which commits a replace only when the fragment differs from the current one.
 * setContentView must run first so the frame is known, and onStart shows the current fragment
 * again. Because the instances are reused, flags set by one step stay on the fragment until
 * another step overwrites them.
 */
package com.ralvera.android.ui.onboarding.activity;

import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.google.common.base.Optional;
import com.google.common.base.Suppliers;
import com.ralvera.BaseLoginFragment;
import com.ralvera.BaseSignUpFragment;
import com.ralvera.BaseSplashFragment;
import com.ralvera.CountryPickerFragment;
import com.ralvera.ForgotPasswordBaseFragment;
import com.ralvera.FunctionCombinators;
import com.ralvera.LoadingBaseFragment;
import com.ralvera.WiperExtApiClient;
import android.support.v4.app.FragmentTransaction;
import com.ralvera.android.R;
import com.ralvera.android.ui.util.activity.WiperActivity;
import com.google.common.base.Supplier;

public abstract class OnBoardingStateActivity extends WiperActivity
        implements CountryPickerFragment.CountrySelectionListener, ForgotPasswordBaseFragment.PasswordResetter,
        BaseLoginFragment.LoginListener, BaseSignUpFragment.SignUpListener,
        BaseSplashFragment.ServerListener {
    /**
     * Suppliers.memoize makes each supplier build its fragment on the first get and return that
     * same instance afterwards, so each step has a single fragment per activity.
     */
    private final Supplier<LoadingBaseFragment> loadingSupplier = Suppliers.memoize(LoadingBaseFragment.FACTORY);
    private final Supplier<BaseSplashFragment> startSupplier
            = Suppliers.memoize(FunctionCombinators.deferredApply(BaseSplashFragment.FACTORY, this));
    private final Supplier<BaseSignUpFragment> signUpSupplier
            = Suppliers.memoize(FunctionCombinators.deferredApply(BaseSignUpFragment.FACTORY, this));
    private final Supplier<BaseLoginFragment> loginSupplier
            = Suppliers.memoize(FunctionCombinators.deferredApply(BaseLoginFragment.FACTORY, this));
    private final Supplier<ForgotPasswordBaseFragment> forgotPasswordSupplier
            = Suppliers.memoize(FunctionCombinators.deferredApply(ForgotPasswordBaseFragment.FACTORY, this));
    private final Supplier<CountryPickerFragment> countryPickerSupplier
            = Suppliers.memoize(FunctionCombinators.deferredApply(CountryPickerFragment.FACTORY, this));

    /**
     * Set by setContentView; showFragment needs it for any fragment that is not null.
     */
    private FrameLayout contentFrame;
    /**
     * Fragment which is currently assigned to container and visible.
     */
    protected Fragment currentFragment;

    /**
     * A null fragment commits an empty transaction and replaces nothing. An IllegalStateException
     * from the commit, such as one thrown after the activity's state has been saved, is logged
     * rather than thrown, so the displayed fragment may stay stale.
     */
    private void showFragment(final Fragment fragment) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (fragment != null) {
                transaction.replace(contentFrame.getId(), fragment);
            }
            transaction.commit();
            logger.debug("Displayed fragment changed: {}", fragment == null ? null : fragment.getClass().getName());
        } catch (IllegalStateException ex) {
            logger.warn("Failed to display fragment: ", ex);
        }
    }

    private LoadingBaseFragment getLoadingFragment() {
        return loadingSupplier.get();
    }

    protected final void setCurrentFragment(final Fragment fragment) {
        // The check is by identity, so asking again for the current step commits nothing, while
        // field changes the caller made still apply because it is the same instance (for example,
        // showLoginStep while on login only sets clearPassword).
        if (currentFragment != fragment) {
            currentFragment = fragment;
            showFragment(currentFragment);
            logger.debug("Current fragment changed: {}", currentFragment == null ? null : currentFragment.getClass().getName());
        }
    }

    protected final void showAccountStep(final WiperExtApiClient connection) {
        BaseSignUpFragment f = getSignUpFragment();
        // The account step sets isPasswordReset to true and gives the fragment the server
        // connection; showCredentials and showInputStep set the flag back to false.
        f.apiClient = connection;
        f.isPasswordReset = true;
        setCurrentFragment(f);
    }

    protected final void showCredentials(String country, String countryName) {
        BaseSignUpFragment f = getSignUpFragment();
        f.countryCode = country;
        f.countryName = countryName;
        f.isPasswordReset = false;
        setCurrentFragment(f);
    }

    protected final void showPrefilledLoginStep(String login) {
        BaseLoginFragment loginFragment = getLoginFragment();
        loginFragment.clearPassword = true;
        // A null login becomes an absent Optional instead of a null field.
        loginFragment.prefilledLogin = Optional.fromNullable(login);
        setCurrentFragment(loginFragment);
    }

    protected final void showForgotPasswordStep(String email) {
        ForgotPasswordBaseFragment forgotPasswordFragment = getForgotPasswordFragment();
        forgotPasswordFragment.initialIdentifier = email;
        setCurrentFragment(forgotPasswordFragment);
    }

    protected final void showSpinner() {
        // The spinner is shown only while the loading fragment is current; otherwise nothing
        // happens.
        if (currentFragment == getLoadingFragment()) {
            getLoadingFragment().show();
        }
    }

    protected final void showLoading() {
        setCurrentFragment(getLoadingFragment());
    }

    protected final void showStartStep() {
        setCurrentFragment(startSupplier.get());
    }

    protected final void showLoginStep() {
        BaseLoginFragment f = getLoginFragment();
        f.clearPassword = true;
        setCurrentFragment(f);
    }

    protected final void showInputStep() {
        BaseSignUpFragment accountView = getSignUpFragment();
        accountView.isPasswordReset = false;
        setCurrentFragment(accountView);
    }

    protected final void showCountryPicker() {
        setCurrentFragment(getCountryPickerFragment());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A fragment is shown again on every start, even if it is already attached; with no
        // current fragment an empty transaction is committed.
        showFragment(this.currentFragment);
    }

    protected final void relayoutCurrentFragment() {
        if (currentFragment != null) {
            // Detaching and re-attaching the fragment, in two commits, rebuilds its view for the
            // new configuration.
            getSupportFragmentManager().beginTransaction().detach(currentFragment).commit();
            getSupportFragmentManager().beginTransaction().attach(currentFragment).commit();
        }
    }

    protected final BaseSignUpFragment getSignUpFragment() {
        return signUpSupplier.get();
    }

    protected final BaseLoginFragment getLoginFragment() {
        return loginSupplier.get();
    }

    protected final ForgotPasswordBaseFragment getForgotPasswordFragment() {
        return forgotPasswordSupplier.get();
    }

    @Override
    public void setContentView(int resId) {
        super.setContentView(resId);
        // The layout must contain a FrameLayout with id content, or the cast fails; the frame's id
        // is the container used for every replace.
        contentFrame = (FrameLayout) this.findViewById(R.id.content);
    }

    protected final CountryPickerFragment getCountryPickerFragment() {
        return countryPickerSupplier.get();
    }
}
