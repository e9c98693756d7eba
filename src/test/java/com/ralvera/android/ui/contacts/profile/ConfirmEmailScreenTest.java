package com.ralvera.android.ui.contacts.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.common.base.Supplier;
import com.ralvera.CurrentUser;
import com.ralvera.UiUtils;
import com.ralvera.android.R;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.ui.contacts.profile.activity.MyProfileActivity_;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The profile's "confirm e-mail": the entered address gets a code from the server, and the code
 * typed back confirms the address.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfirmEmailScreenTest {
    private WiperServer server;

    @After
    public void stop() throws Exception {
        SignedInApp.logOut();
        server.stop();
    }

    @Test
    public void theMailedCodeConfirmsTheEnteredAddress() throws Exception {
        final ConfirmEmailActivity_ screen = codeEntry();
        final long alice = server.accountId("alice");

        screen.<EditText>findViewById(R.id.pin_edit).setText(server.mailedCode(alice, false));
        screen.findViewById(R.id.submit_pin_button).performClick();
        final CurrentUser me = UiUtils.getCurrentUser().get();
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return screen.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        assertTrue(me.isEmailConfirmed());
    }

    @Test
    public void theKeyboardOffersItsEnterActionOnceFourDigitsAreTyped() throws Exception {
        final ConfirmEmailActivity_ screen = codeEntry();

        final EditText pin = screen.findViewById(R.id.pin_edit);
        assertTrue((pin.getImeOptions() & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0);
        pin.setText("1234");
        assertEquals(0, pin.getImeOptions() & EditorInfo.IME_FLAG_NO_ENTER_ACTION);
    }

    /** Alice's confirm e-mail screen, opened from her profile, once the server has mailed the code for the entered address. */
    private ConfirmEmailActivity_ codeEntry() throws Exception {
        server = WiperServer.start();
        SignedInApp.logIn(server, "alice");
        final long alice = server.accountId("alice");

        MyProfileActivity_ profile = Robolectric.buildActivity(MyProfileActivity_.class).setup().get();
        profile.navigator.openConfirmEmail();
        final ConfirmEmailActivity_ screen = Robolectric.buildActivity(ConfirmEmailActivity_.class,
                Shadows.shadowOf(profile).getNextStartedActivity()).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        screen.onBackPressed(); // no address yet: back to the address entry

        Shadows.shadowOf(Looper.getMainLooper()).idle();
        screen.<EditText>findViewById(R.id.email).setText("alice@example.com");
        screen.findViewById(R.id.save_button).performClick();
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return server.mailedCode(alice, false) != null && screen.findViewById(R.id.pin_edit) != null;
            }
        });
        return screen;
    }
}
