package com.ralvera.android.ui.contacts.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.ralvera.android.R;
import com.ralvera.android.app.PhoneContacts;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.ui.contacts.ContactsViewType;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Tell-a-friend: by SMS the invite screen lists the phone's numbers, and inviting the chosen ones
 * hands the SMS app the invite text for them; by e-mail with no addresses to choose, the mail app
 * gets the invite at once.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteScreenTest {
    private WiperServer server;

    @After
    public void stop() throws Exception {
        SignedInApp.logOut();
        server.stop();
    }

    @Test
    public void smsInviteStartsTheSmsAppWithTheInviteText() throws Exception {
        PhoneContacts.install("Carol", "+15550100003");
        server = WiperServer.start();
        SignedInApp.logIn(server, "alice");
        PhoneContacts.awaitRead();

        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        InviteActivity.start(settings, Properties.InvitationSource.TELL_A_FRIEND_SETTINGS, ContactsViewType.INVITE_SMS);
        Intent opened = Shadows.shadowOf(settings).getNextStartedActivity();
        InviteActivity_ invite = Robolectric.buildActivity(InviteActivity_.class, opened).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        invite.onOptionsItemSelected(new RoboMenuItem(R.id.menu_select_all));
        invite.onOptionsItemSelected(new RoboMenuItem(R.id.menu_invite));

        Intent chooser = Shadows.shadowOf(invite).getNextStartedActivity();
        Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("smsto:+15550100003"), sms.getData());
        assertEquals(invite.getString(R.string.invite_sms_username, "alice"), sms.getStringExtra("sms_body"));
        assertTrue(invite.isFinishing());
    }

    @Test
    public void emailInviteWithNoAddressesOnThePhoneOpensTheMailAppAtOnce() throws Exception {
        PhoneContacts.install("Carol", "+15550100003");
        server = WiperServer.start();
        SignedInApp.logIn(server, "alice");

        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        InviteActivity.start(settings, Properties.InvitationSource.TELL_A_FRIEND_SETTINGS, ContactsViewType.INVITE_EMAIL);

        Intent mail = Shadows.shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(settings.getString(R.string.invite_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(settings.getString(R.string.invite_email_body_username, "alice"), mail.getStringExtra(Intent.EXTRA_HTML_TEXT));
    }
}
