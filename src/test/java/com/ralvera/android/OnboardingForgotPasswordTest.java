package com.ralvera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Looper;
import android.widget.TextView;

import com.ralvera.android.ui.onboarding.activity.OnBoardingActivity_;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Onboarding: on the login step the user taps "forgot password", gives the e-mail in place of the typed name and sends;
 * the server mails a reset token and the login step shows the address.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingForgotPasswordTest {
    private WiperServer server;

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void forgotPasswordSendsTheResetRequest() throws Exception {
        SessionJobsTest.logOut();
        server = WiperServer.start();
        OnBoardingActivity_ onboarding = OnboardingLoginTest.loginStep(server);
        ((TextView) onboarding.findViewById(R.id.name)).setText("alice");
        onboarding.findViewById(R.id.forgot_password).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("alice", ((TextView) onboarding.findViewById(R.id.identifier_input)).getText().toString());
        ((TextView) onboarding.findViewById(R.id.identifier_input)).setText("alice@example.com");
        onboarding.findViewById(R.id.send).performClick();
        long alice = server.accountId("alice");
        for (int i = 0; i < 300 && server.mailedCode(alice, true) == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(server.mailedCode(alice, true));
        // once the server answers: back on the login step with the address filled in
        for (int i = 0; i < 300 && onboarding.findViewById(R.id.name) == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("alice@example.com", ((TextView) onboarding.findViewById(R.id.name)).getText().toString());
    }
}
