package com.ralvera.android;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.ralvera.AccountId;
import com.ralvera.WiperClient;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.onboarding.activity.OnBoardingActivity_;
import com.ralvera.stub.server.WiperServer;

import java.net.ServerSocket;
import java.net.URI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * Onboarding: a login that finds no server offers Try again, which signs in once the server answers
 * at that address. A class of its own: the app's account slot is a static field that keeps the first
 * test's Application, so the test must be the first start of the app in its process, as on a phone.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingLoginRetryTest {
    private WiperServer server;

    @After
    public void stop() throws Exception {
        SessionJobsTest.logOut();
        server.stop();
    }

    @Test
    public void tryAgainSignsInOnceTheUnreachableServerIsBack() throws Exception {
        SessionJobsTest.logOut();
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        OnBoardingActivity_ onboarding = OnboardingLoginTest.loginStep(URI.create("http://127.0.0.1:" + port + "/"));
        ((TextView) onboarding.findViewById(R.id.name)).setText("alice");
        ((TextView) onboarding.findViewById(R.id.password)).setText("secret1");
        onboarding.findViewById(R.id.login_button).performClick();
        for (int i = 0; i < 300 && ShadowDialog.getLatestDialog() == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        server = WiperServer.start(port, 0);
        SessionJobsTest.signUp(server, "alice", "secret1");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(onboarding.getString(R.string.network_error_text), Shadows.shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 300 && WiperApplication.getInstance().getCurrentSession() == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        WiperClient session = WiperApplication.getInstance().getCurrentSession();
        assertEquals(AccountId.fromLong(server.accountId("alice")), WiperClient.CURRENT_USER.apply(session).getId());
    }
}
