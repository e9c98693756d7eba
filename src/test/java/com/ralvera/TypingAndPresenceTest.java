package com.ralvera;

import static com.ralvera.android.app.SignedInApp.await;
import static com.ralvera.android.app.SignedInApp.chatWith;
import static com.ralvera.android.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;

import com.google.common.base.Supplier;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.ui.chats.view.ChatsItemView;
import com.ralvera.android.ui.contacts.profile.CustomStatusActivity;
import com.ralvera.client.presence.InstancePresence;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

/**
 * Typing notices and presence between the signed-in app (alice) and a partner's session (bob)
 * against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TypingAndPresenceTest {
    private WiperServer server;
    private WiperClient alice;
    private WiperClient bob;
    private WiperClient tablet; // alice's second device, where a test has one

    @Before
    public void setUp() throws Exception {
        SignedInApp.forgetSession();
        server = WiperServer.start();
        alice = SignedInApp.logIn(server, "alice");
        SignedInApp.signUp(server, "bob", null);
        bob = SignedInApp.peer(server, "bob");
        SignedInApp.online(alice);
        SignedInApp.online(bob);
    }

    @After
    public void tearDown() throws Exception {
        for (WiperClient peer : new WiperClient[]{bob, tablet}) {
            if (peer != null) {
                peer.logout(false);
            }
        }
        SignedInApp.forgetSession();
        server.stop();
    }

    @Test
    public void typingShowsInThePartnersChatUntilTheMessageIsSent() throws Exception {
        Chat2 chat = chatWith(alice, bob);
        final Chat2 partners = chatWith(bob, alice);
        alice.chatManager.activeChatMaintainer.setActiveChat(chat); // the chat screen opens
        chat.resume(); // the composer's text watcher, on each change of the input
        typing(partners, true);

        NewMessage.Builder message = new NewMessage.Builder();
        message.text = "hi";
        await(chat.send(message.build()));
        typing(partners, false);
    }

    @Test
    public void typingStopsShowingAfterAPauseInTheTyping() throws Exception {
        Chat2 chat = chatWith(alice, bob);
        Chat2 partners = chatWith(bob, alice);
        alice.chatManager.activeChatMaintainer.setActiveChat(chat);
        chat.resume();
        typing(partners, true);
        typing(partners, false); // a few seconds after the last change
    }

    @Test
    public void thePartnerGoingOfflineStopsTheirTyping() throws Exception {
        Chat2 chat = chatWith(alice, bob);
        Chat2 partners = chatWith(bob, alice);
        alice.chatManager.activeChatMaintainer.setActiveChat(chat);
        chat.resume();
        typing(partners, true);
        SignedInApp.logOut(); // before the pause could be told
        typing(partners, false);
    }

    private static void typing(final Chat2 chat, final boolean typing) {
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return chat.isOpponentTyping() == typing;
            }
        });
    }

    @Test
    public void thePartnerSeesTheCustomStatusAndTheGoingOffline() throws Exception {
        chatWith(bob, alice); // bob adds alice: a subscription both sides accept
        final AccountId aliceId = alice.getSession().getId();
        CurrentUser me = alice.getSession();
        me.setPresence(me.getPresence().withCustomStatus("at the gym")); // the custom status screen
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return "at the gym".equals(subtitle(bob, aliceId));
            }
        });

        SignedInApp.logOut();
        seen(bob, aliceId, InstancePresence.Type.Offline);
    }

    @Test
    public void thePartnerSeesTheUserOnlineWhileTheAppIsInFrontAndAwayOnceItIsNot() throws Exception {
        chatWith(bob, alice);
        AccountId aliceId = alice.getSession().getId();
        ActivityController<CustomStatusActivity> screen = Robolectric.buildActivity(CustomStatusActivity.class).setup();
        seen(bob, aliceId, InstancePresence.Type.Online);
        screen.pause().stop(); // the app goes to the background
        seen(bob, aliceId, InstancePresence.Type.Away);
    }

    @Test
    public void aUserStaysOnlineToThePartnerWhileAnotherOfTheirDevicesGoesOffline() throws Exception {
        chatWith(bob, alice);
        final String aliceJid = alice.accountManager.accountHolder.account.getJID();
        tablet = SignedInApp.peer(server, "alice");
        SignedInApp.online(tablet);
        final PresenceTable seen = bob.presenceManager.presences;
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return seen.getPresences(aliceJid).size() == 2;
            }
        });
        await(tablet.logout(false));
        tablet = null;
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return seen.getPresences(aliceJid).first().getType() == InstancePresence.Type.Offline;
            }
        });
        assertEquals(InstancePresence.Type.Away, seen.getPresence(aliceJid).getType()); // the phone, with the app not in front
    }

    @Test
    public void aStatusSetOnAnotherDeviceBecomesTheUsersStatusHereToo() throws Exception {
        tablet = SignedInApp.peer(server, "alice");
        SignedInApp.online(tablet);
        CurrentUser there = tablet.getSession();
        there.setPresence(there.getPresence().withCustomStatus("on the tablet"));
        final CurrentUser here = alice.getSession();
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return "on the tablet".equals(here.getPresence().customStatus);
            }
        });
    }

    private static void seen(final WiperClient me, final AccountId contact, final InstancePresence.Type type) {
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return me.contactsRepository.getContactById(contact).getPresence().getType() == type;
            }
        });
    }

    /** What the chat screen's title bar shows under the contact's name. */
    private static String subtitle(WiperClient me, AccountId contact) {
        CharSequence shown = ChatsItemView.getSubtitle(RuntimeEnvironment.getApplication(), me.contactsRepository.getContactById(contact)).orNull();
        return shown == null ? null : shown.toString();
    }
}
