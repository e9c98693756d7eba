package com.ralvera.android.ui.contacts.profile;

import static com.ralvera.android.app.SignedInApp.await;
import static com.ralvera.android.app.SignedInApp.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Supplier;
import com.ralvera.AccountId;
import com.ralvera.CommandBackedRequest;
import com.ralvera.ContactArchive;
import com.ralvera.ServerConnectionProvider;
import com.ralvera.SignupCommand;
import com.ralvera.UiUtils;
import com.ralvera.WiperClient;
import com.ralvera.android.R;
import com.ralvera.android.app.PhoneContacts;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.contacts.profile.activity.ProfileActivity;
import com.ralvera.android.ui.contacts.profile.activity.ProfileActivity_;
import com.ralvera.android.ui.contacts.profile.view.AbstractProfileActionView;
import com.ralvera.client.contact.status.ConversationStatus;
import com.ralvera.core.connection.xmpp.XmppSlaveFSM;
import com.ralvera.core.struct.TContactEJ;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;


/** The profile screen of a phone contact who is a user (ProfileView's actions), against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactProfileScreenTest {
    private static final String BOB_PHONE = "+15550100002";
    private WiperServer server;
    private WiperClient alice;
    private AccountId bob;

    /** Alice signed in, her phone's contact Bob matched with the user bob, whom she has added. */
    @Before
    public void setUp() throws Exception {
        PhoneContacts.install("Bob", BOB_PHONE);
        server = WiperServer.start();
        await(ServerConnectionProvider.getConnection(server.uri()).api.getWiperApiConnection()
                .executeRequest(CommandBackedRequest.of(new SignupCommand("bob", "secret1", null, BOB_PHONE, null))));
        alice = SignedInApp.logIn(server, "alice");
        waitFor(new Supplier<Boolean>() {
            public Boolean get() { // bob matched with the phone's contact, and the session's XMPP side up
                return alice.api.getConnectionControl().getXmppFsm().getCurrentStateId() == XmppSlaveFSM.State.Connected
                        && WiperApplication.getInstance().addressBook.friends.size() == 1;
            }
        });
        bob = await(alice.contactsManager.fetchContact(WiperApplication.getInstance().addressBook.friends.get(0).getAccount().get().getID()));
        // the add's own read of bob's contact (the roster push's, shared) has landed: landing after a mute, it undid it
        await(alice.contactsManager.syncAdapter.syncContact(bob, true));
    }

    @After
    public void stop() throws Exception {
        SignedInApp.forgetSession(); // a rerun's login in the same JVM finds the account slot free
        server.stop();
    }

    @Test
    public void openingAMutedContactsProfileLeavesItMuted() throws Exception {
        ContactArchive.setStatus(alice.contactsRepository.getContactById(bob), ConversationStatus.muted); // the chats list's "Mute"
        // until the mute is the server's echo (the app's own copy has no subscription), which the subscription's earlier
        // event can no longer undo, and the phone's contact holds bob's account as the session has read it since (the
        // address book rebuilds its items 2 s after the session's accounts change)
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                TContactEJ contact = alice.contactsManager.contactList.get(bob);
                return contact.getStatus() == ConversationStatus.muted && contact.getSubscription() != null
                        && WiperApplication.getInstance().addressBook.findByAnyIdentifier(BOB_PHONE).get().getAccount().get()
                        == alice.accountManager.getAccount(bob);
            }
        });

        // the profile as the contacts tab opens it: its mute switch shows the contact muted, and showing it changes nothing
        Activity contacts = Robolectric.buildActivity(Activity.class).setup().get();
        UiUtils.openContactProfile(contacts, WiperApplication.getInstance().addressBook.findByAnyIdentifier(BOB_PHONE).get());
        ProfileActivity_ profile = Robolectric.buildActivity(ProfileActivity_.class, Shadows.shadowOf(contacts).getNextStartedActivity()).setup().get();
        SwitchCompat mute = SignedInApp.find(profile.getWindow().getDecorView(), SwitchCompat.class);
        assertTrue(mute.isChecked());
        Thread.sleep(500); // the session's background work, were a change made
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alice.contactsRepository.getContactById(bob).isMuted());

        mute.performClick(); // unmutes
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return !alice.contactsRepository.getContactById(bob).isMuted();
            }
        });
    }

    @Test
    public void theMuteSwitchOfAProfileOpenedFromTheChatsMutesTheUser() throws Exception {
        // the chats list's "Contact information"
        Activity chats = Robolectric.buildActivity(Activity.class).setup().get();
        ProfileActivity.startWithId(chats, bob.toLong());
        ProfileActivity_ profile = Robolectric.buildActivity(ProfileActivity_.class, Shadows.shadowOf(chats).getNextStartedActivity()).setup().get();
        SignedInApp.find(profile.getWindow().getDecorView(), SwitchCompat.class).performClick();
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return alice.contactsRepository.getContactById(bob).isMuted();
            }
        });
    }

    @Test
    public void aProfileOpenedFromTheChatsShowsTheConnectedFooter() throws Exception {
        Activity chats = Robolectric.buildActivity(Activity.class).setup().get();
        ProfileActivity.startWithId(chats, bob.toLong());
        ProfileActivity_ profile = Robolectric.buildActivity(ProfileActivity_.class, Shadows.shadowOf(chats).getNextStartedActivity()).setup().get();
        assertTrue(hasText(profile.getWindow().getDecorView(), profile.getString(R.string.contact_info_tip_footer_connected)));
    }

    @Test
    public void theWipeDialogOfAProfileOutlivesARotation() throws Exception {
        Activity chats = Robolectric.buildActivity(Activity.class).setup().get();
        ProfileActivity.startWithId(chats, bob.toLong());
        ActivityController<ProfileActivity_> profile = Robolectric.buildActivity(ProfileActivity_.class, Shadows.shadowOf(chats).getNextStartedActivity()).setup();
        profile.get().getWindow().getDecorView().findViewWithTag(AbstractProfileActionView.ActionType.WIPE_CHAT).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        profile.recreate(); // the system rebuilds the shown dialog
        assertTrue(((DialogFragment) profile.get().getFragmentManager().findFragmentByTag("dialog")).getDialog().isShowing());
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

}
