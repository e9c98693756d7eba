/*
 * Runs the onboarding screens of an activity as fragments, with at most one shown at a time in the
 * content container, and forwards Facebook login results to the active session. Each fragment is
 * built lazily by its getter, kept in a field for reuse, and given this activity as its callback;
 * the activity implements the callback of every screen that takes one. The show methods first push
 * any needed data into the fragment and then swap it in through setCurrentFragment, the one method
 * here that runs the fragment transaction and updates currentFragment. Subclasses decide which
 * screen to show and when.
 */
package com.ralvera.android.ui.activity.onboarding;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;

import com.facebook.Session;
import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.AndroidAppNavigationController;
import com.ralvera.android.app.MixPanel;
import com.ralvera.android.ui.activity.base.WiperActivity;
import com.ralvera.android.ui.fragment.PhoneNumberEditFragment;
import com.ralvera.android.ui.fragment.onboarding.CompleteProfileFragment;
import com.ralvera.android.ui.fragment.onboarding.CompleteProfileFragment_;
import com.ralvera.android.ui.fragment.ConfirmRegistrationFragment;
import com.ralvera.android.ui.fragment.ConfirmRegistrationFragment_;
import com.ralvera.android.ui.fragment.onboarding.CountryPickerFragment;
import com.ralvera.android.ui.fragment.onboarding.CountryPickerFragment_;
import com.ralvera.android.ui.fragment.onboarding.LoadingFragment;
import com.ralvera.android.ui.fragment.onboarding.LoadingFragment_;
import com.ralvera.android.ui.fragment.onboarding.RegisterFragment;
import com.ralvera.android.ui.fragment.onboarding.RegisterFragment_;
import com.ralvera.android.ui.fragment.onboarding.SignInFragment;
import com.ralvera.android.ui.fragment.onboarding.SignInFragment_;
import com.ralvera.android.ui.fragment.onboarding.SignUpFragment;
import com.ralvera.android.ui.fragment.onboarding.SignUpFragment_;
import com.ralvera.android.ui.fragment.onboarding.WelcomeFragment;
import com.ralvera.android.ui.fragment.onboarding.WelcomeFragment_;
import com.ralvera.KeyboardUtils;
import com.ralvera.client.CurrentUser;
import com.ralvera.core.struct.TAccountFull;

public abstract class OnBoardingStateActivity extends WiperActivity implements
        AndroidAppNavigationController.RegistrationConfirmReaction,
        PhoneNumberEditFragment.Callback,
        CompleteProfileFragment.Callback,
        ConfirmRegistrationFragment.Callback,
        CountryPickerFragment.Callback,
        RegisterFragment.Callback,
        SignUpFragment.Callback,
        WelcomeFragment.Callback {

    /**
     * Fragment last added to the content container by setCurrentFragment, or null before the first
     * swap; it is compared by reference both to skip a swap to the screen already shown and to
     * check which screen is showing.
     */
    protected Fragment currentFragment;

    /**
     * Cached screens, each null until its getter first builds it; because the same instance is
     * reused, values a show method sets on it are still set on later visits.
     */
    protected LoadingFragment loadingFragment;
    protected WelcomeFragment welcomeFragment;
    protected SignUpFragment signUpFragment;
    protected SignInFragment signInFragment;
    protected RegisterFragment registerFragment;
    protected ConfirmRegistrationFragment confirmRegistrationFragment;
    protected CountryPickerFragment countryPickerFragment;
    protected PhoneNumberEditFragment phoneNumberEditFragment;
    protected CompleteProfileFragment completeProfileFragment;

    /**
     * Equal last-login and creation values give TRUE and differing ones give FALSE; the comparison
     * uses the equals of the value returned by getLastLogin.
     */
    protected static MixPanel.Event.ConfirmationFirstTimeReg getFirstTimeRegEvent(TAccountFull account) {
        return account.getLastLogin().equals(account.getCreated()) ?
                MixPanel.Event.ConfirmationFirstTimeReg.TRUE : MixPanel.Event.ConfirmationFirstTimeReg.FALSE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The Facebook SDK delivers login results through the active session, so the result is
        // handed on to it; with no active session the result only reaches the superclass.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    protected void showSpinner() {
        // Acts only while the loading screen is the current one; on any other screen the call does
        // nothing.
        if (currentFragment == loadingFragment) {
            LoadingFragment fragment = getLoadingFragment();
            fragment.showProgress();
        }
    }

    protected void showLoadingFragment() {
        setCurrentFragment(getLoadingFragment());
    }

    protected void showWelcomeFragment() {
        setCurrentFragment(getWelcomeFragment());
    }

    protected void showRegisterFragment() {
        setCurrentFragment(getRegisterFragment());
    }

    protected void showSignUpFragment() {
        setCurrentFragment(getSignUpFragment());
    }

    protected void showSignUpFragmentWithAnimation() {
        setCurrentFragmentWithAnimation(getSignUpFragment());
    }

    protected void showSignInFragmentWithAnimation() {
        setCurrentFragmentWithAnimation(getSignInFragment());
    }

    protected void showCompleteProfileFragment(CurrentUser currentUser) {
        CompleteProfileFragment fragment = getCompleteProfileFragment();
        // A null user is wrapped as an absent Optional before it reaches the fragment.
        fragment.setCurrentUser(Optional.fromNullable(currentUser));
        setCurrentFragment(fragment);
    }

    protected void showPhoneNumberFragment(Optional<CurrentUser> currentUser) {
        PhoneNumberEditFragment fragment = getPhoneNumberFragment();
        fragment.setCurrentUser(currentUser);
        setCurrentFragment(fragment);
    }

    /**
     * Same as the overload above, but also presets the country code and country name on the
     * fragment before it is shown.
     */
    protected void showPhoneNumberFragment(Optional<CurrentUser> currentUser, String code, String name) {
        PhoneNumberEditFragment fragment = getPhoneNumberFragment();
        fragment.setCurrentUser(currentUser);
        fragment.setCountryCode(code);
        fragment.setCountryName(name);
        setCurrentFragment(fragment);
    }

    protected void showRegisterFragment(String countryCode) {
        RegisterFragment registerFragment = getRegisterFragment();
        registerFragment.setCountryCode(countryCode);
        setCurrentFragment(registerFragment);
    }

    protected void showCountryPickerFragment(boolean addPhoneNumberFacebook) {
        CountryPickerFragment fragment = getCountryPickerFragment();
        fragment.setCountryNameReturn(addPhoneNumberFacebook);
        setCurrentFragment(fragment);
    }

    protected void showConfirmRegistrationFragment(String email) {
        ConfirmRegistrationFragment confirmRegistrationFragment = getConfirmRegistrationFragment();
        confirmRegistrationFragment.setRegEmail(email);
        setCurrentFragment(confirmRegistrationFragment);
    }

    /**
     * Detaching destroys the fragment's view and attaching it again creates a fresh one, so the
     * current screen is laid out anew while staying the same instance; nothing happens when no
     * screen is set.
     */
    protected void relayoutCurrentFragment() {
        if (currentFragment != null) {
            getFragmentManager().beginTransaction().detach(currentFragment).commit();
            getFragmentManager().beginTransaction().attach(currentFragment).commit();
        }
    }

    protected void setCurrentFragmentWithAnimation(Fragment currentFragment) {
        setCurrentFragment(currentFragment, true);
    }

    protected void setCurrentFragment(Fragment currentFragment) {
        setCurrentFragment(currentFragment, false);
    }

    /**
     * Replaces the shown screen in a single transaction: the old fragment is removed and the new
     * one added to the content container, and passing null only removes the current one. Asking
     * for the fragment already shown does nothing. If commit throws IllegalStateException, as it
     * does once the activity's state has been saved, the error is logged and currentFragment keeps
     * its old value.
     */
    protected void setCurrentFragment(Fragment currentFragment, boolean animation) {
        try {
            if (this.currentFragment != currentFragment) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                if (animation) {
                    // Enter and exit flip to the right; the two left-flip animators are the ones
                    // used if the transaction is popped.
                    fragmentTransaction.setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out,
                            R.animator.card_flip_left_in, R.animator.card_flip_left_out);
                }

                if (this.currentFragment != null) {
                    // The keyboard is hidden before the old screen goes, so it is not left open
                    // over the next one.
                    KeyboardUtils.hideKeyboard(this);
                    fragmentTransaction.remove(this.currentFragment);
                }
                if (currentFragment != null) {
                    fragmentTransaction.add(R.id.content, currentFragment);
                }

                fragmentTransaction.commit();
                // Set only after commit returns, so a failed swap leaves the field pointing at the
                // screen still shown.
                this.currentFragment = currentFragment;

                log.debug("Current fragment changed: {}", this.currentFragment);
            }
        } catch (IllegalStateException e) {
            log.error("Failure on change fragment: {}", e);
        }
    }

    /**
     * Built once and kept; unlike the other screens the loading fragment gets no callback.
     */
    protected LoadingFragment getLoadingFragment() {
        if (loadingFragment == null) {
            loadingFragment = LoadingFragment_.builder().build();
        }

        return loadingFragment;
    }

    protected WelcomeFragment getWelcomeFragment() {
        if (welcomeFragment == null) {
            // From here down every getter registers this activity as the new fragment's callback
            // at build time, so the callback is in place before the fragment is ever shown.
            welcomeFragment = WelcomeFragment_.builder().build();
            welcomeFragment.setCallback(this);
        }

        return welcomeFragment;
    }

    protected SignUpFragment getSignUpFragment() {
        if (signUpFragment == null) {
            signUpFragment = SignUpFragment_.builder().build();
            signUpFragment.setCallback(this);
        }

        return signUpFragment;
    }

    protected SignInFragment getSignInFragment() {
        if (signInFragment == null) {
            signInFragment = SignInFragment_.builder().build();
            signInFragment.setCallback(this);
        }

        return signInFragment;
    }

    protected RegisterFragment getRegisterFragment() {
        if (registerFragment == null) {
            registerFragment = RegisterFragment_.builder().build();
            registerFragment.setCallback(this);
        }

        return registerFragment;
    }

    protected ConfirmRegistrationFragment getConfirmRegistrationFragment() {
        if (confirmRegistrationFragment == null) {
            confirmRegistrationFragment = ConfirmRegistrationFragment_.builder().build();
            confirmRegistrationFragment.setCallback(this);
        }

        return confirmRegistrationFragment;
    }

    protected CountryPickerFragment getCountryPickerFragment() {
        if (countryPickerFragment == null) {
            countryPickerFragment = CountryPickerFragment_.builder().build();
            countryPickerFragment.setCallback(this);
        }

        return countryPickerFragment;
    }

    protected PhoneNumberEditFragment getPhoneNumberFragment() {
        if (phoneNumberEditFragment == null) {
            // This screen comes from PhoneNumberEditFragment.buildOnBoardView rather than a
            // generated builder.
            phoneNumberEditFragment = PhoneNumberEditFragment.buildOnBoardView();
            phoneNumberEditFragment.setCallback(this);
        }

        return phoneNumberEditFragment;
    }

    protected CompleteProfileFragment getCompleteProfileFragment() {
        if (completeProfileFragment == null) {
            completeProfileFragment = CompleteProfileFragment_.builder().build();
            completeProfileFragment.setCallback(this);
        }

        return completeProfileFragment;
    }
}
