package com.ralvera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Supplier;
import com.ralvera.AccountId;
import com.ralvera.BackupAwareAccountController;
import com.ralvera.WiperClient;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.onboarding.activity.OnBoardingActivity_;
import com.ralvera.android.ui.onboarding.view.ValidatedEditText;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;

/** Onboarding: the user types the server's address, taps Sign up, fills the form, and has a new account's session on that server. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingSignUpTest {
    private WiperServer server;
    private ActivityController<OnBoardingActivity_> controller;

    @After
    public void stop() throws Exception {
        SessionJobsTest.logOut();
        server.stop();
    }

    /** The onboarding screen with the server stand-in's address typed, Sign up tapped: the sign-up form. */
    private OnBoardingActivity_ signUpScreen() throws Exception {
        SessionJobsTest.logOut();
        server = WiperServer.start();
        controller = Robolectric.buildActivity(OnBoardingActivity_.class).setup();
        OnBoardingActivity_ onboarding = controller.get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ((TextView) onboarding.findViewById(R.id.custom_server_edit)).setText(server.uri().toString());
        onboarding.findViewById(R.id.sign_up_button).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return onboarding;
    }

    @Test
    public void signUpFromTheOnboardingScreen() throws Exception {
        OnBoardingActivity_ onboarding = signUpScreen();
        ((ValidatedEditText) onboarding.findViewById(R.id.name)).setText("carol");
        ((ValidatedEditText) onboarding.findViewById(R.id.password)).setText("secret1");
        ((ValidatedEditText) onboarding.findViewById(R.id.email)).setText("carol@example.com");
        onboarding.findViewById(R.id.sign_up_button).performClick();
        for (int i = 0; i < 300 && WiperApplication.getInstance().getCurrentSession() == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(server.accountId("carol") > 0);
        WiperClient session = WiperApplication.getInstance().getCurrentSession();
        assertEquals(AccountId.fromLong(server.accountId("carol")), WiperClient.CURRENT_USER.apply(session).getId());
        assertEquals(server.uri(), BackupAwareAccountController.create(onboarding).getAccount().getServerUri());
    }

    @Test
    public void theEmailFieldShowsTheValidMarkForAWellFormedAddressOnly() throws Exception {
        ValidatedEditText email = signUpScreen().findViewById(R.id.email);
        email.setText("ab9@@fastpost");
        assertEquals(View.GONE, email.findViewById(R.id.valid_view).getVisibility());
        assertEquals(email.getContext().getString(R.string.email_invalid), ((TextView) email.findViewById(R.id.error_desc_view)).getText().toString());
        email.setText("carol@example.com"); // as typed: the server's check of the address has not answered yet
        assertEquals(View.VISIBLE, email.findViewById(R.id.valid_view).getVisibility());
        assertEquals(View.GONE, email.findViewById(R.id.error_desc_view).getVisibility());
    }

    @Test
    public void aNameTakenWhileTheScreenWasInTheBackgroundIsFlaggedOnceTheNetworkReturns() throws Exception {
        final ValidatedEditText username = signUpScreen().findViewById(R.id.name);
        username.setText("carol");
        do { // until the server's check of the name (free yet) has answered
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        } while (username.findViewById(R.id.spinner).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, username.findViewById(R.id.error_desc_view).getVisibility());
        controller.pause().stop();
        SignedInApp.signUp(server, "carol", null);
        controller.restart().start().resume();

        ConnectivityManager connectivity = (ConnectivityManager) username.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = Shadows.shadowOf(connectivity);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadow.setActiveNetworkInfo(null);
        username.getContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        shadow.setActiveNetworkInfo(network);
        username.getContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return username.findViewById(R.id.error_desc_view).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(username.getContext().getString(R.string.username_unavailable), ((TextView) username.findViewById(R.id.error_desc_view)).getText().toString());
    }
}
