package com.ralvera.android.ui.contacts.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.google.common.base.Supplier;
import com.ralvera.android.R;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.app.WiperApplication;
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
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        server = WiperServer.start();
        SignedInApp.logIn(server, "alice");
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return !WiperApplication.getInstance().settingsManager.items.isEmpty();
            }
        });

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
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        server = WiperServer.start();
        SignedInApp.logIn(server, "alice");

        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        InviteActivity.start(settings, Properties.InvitationSource.TELL_A_FRIEND_SETTINGS, ContactsViewType.INVITE_EMAIL);

        Intent mail = Shadows.shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(settings.getString(R.string.invite_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(settings.getString(R.string.invite_email_body_username, "alice"), mail.getStringExtra(Intent.EXTRA_HTML_TEXT));
    }

    /** The phone's contacts (ContactsContract data rows): Carol, who has no account yet. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor rows = new MatrixCursor(new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.RAW_CONTACT_ID,
                    ContactsContract.Data.DISPLAY_NAME, "display_name_source", ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1,
                    ContactsContract.Data.PHOTO_THUMBNAIL_URI, ContactsContract.Data.PHOTO_URI});
            rows.addRow(new Object[]{2L, 2L, "Carol", ContactsContract.DisplayNameSources.STRUCTURED_NAME,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+15550100003", null, null});
            return rows;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
