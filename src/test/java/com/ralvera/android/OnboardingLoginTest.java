package com.ralvera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.ralvera.AccountId;
import com.ralvera.WiperClient;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.onboarding.activity.OnBoardingActivity_;
import com.ralvera.stub.server.WiperServer;

import java.net.URI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Onboarding: the user types the server's address, taps Login, gives name and password, and has a session. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingLoginTest {
    private WiperServer server;

    @After
    public void stop() throws Exception {
        SessionJobsTest.logOut();
        server.stop();
    }

    @Test
    public void logInFromTheOnboardingScreen() throws Exception {
        SessionJobsTest.logOut();
        server = WiperServer.start();
        OnBoardingActivity_ onboarding = loginStep(server);
        ((TextView) onboarding.findViewById(R.id.name)).setText("alice");
        ((TextView) onboarding.findViewById(R.id.password)).setText("secret1");
        onboarding.findViewById(R.id.login_button).performClick();
        for (int i = 0; i < 300 && WiperApplication.getInstance().getCurrentSession() == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        WiperClient session = WiperApplication.getInstance().getCurrentSession();
        assertEquals(AccountId.fromLong(server.accountId("alice")), WiperClient.CURRENT_USER.apply(session).getId());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(onboarding.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(onboarding).getResultCode());
    }

    @Test
    public void wrongPasswordIsRefusedAndTheLoginStepStays() throws Exception {
        SessionJobsTest.logOut();
        server = WiperServer.start();
        OnBoardingActivity_ onboarding = loginStep(server);
        ((TextView) onboarding.findViewById(R.id.name)).setText("alice");
        ((TextView) onboarding.findViewById(R.id.password)).setText("wrong1");
        onboarding.findViewById(R.id.login_button).performClick();
        for (int i = 0; i < 300 && ShadowDialog.getLatestDialog() == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(onboarding.getString(R.string.invalid_login_password),
                Shadows.shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertNull(WiperApplication.getInstance().getCurrentSession());
        assertFalse(onboarding.isFinishing());
        assertEquals("alice", ((TextView) onboarding.findViewById(R.id.name)).getText().toString());
    }

    /** The onboarding screen at its login step, with the stand-in as the server and alice signed up on it. */
    static OnBoardingActivity_ loginStep(WiperServer server) throws Exception {
        SessionJobsTest.signUp(server, "alice", "secret1");
        return loginStep(server.uri());
    }

    /** The onboarding screen at its login step, with the given address as the server. */
    static OnBoardingActivity_ loginStep(URI server) throws Exception {
        OnBoardingActivity_ onboarding = Robolectric.buildActivity(OnBoardingActivity_.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(onboarding.findViewById(R.id.login_button).getHeight() > 0);
        ((TextView) onboarding.findViewById(R.id.custom_server_edit)).setText(server.toString());
        onboarding.findViewById(R.id.login_button).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return onboarding;
    }
}
