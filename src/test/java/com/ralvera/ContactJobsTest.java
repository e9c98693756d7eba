package com.ralvera;

import static com.ralvera.android.app.SignedInApp.await;
import static com.ralvera.android.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.common.base.Supplier;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.account.WiperAccountContainer;
import com.ralvera.android.client.service.WiperClientService;
import com.ralvera.client.contact.status.ConversationStatus;
import com.ralvera.core.SyncState;
import com.ralvera.core.struct.TContactEJ;
import com.ralvera.stub.server.WiperServer;
import com.ralvera.utils.observers.Observer;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/** The contact list's own jobs (block, delete, roster removal) and a shared room's rename, through the session the program creates, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {
    private WiperServer server;
    private WiperClient alice;
    private WiperClient bob;

    @Before
    public void setUp() throws Exception {
        server = WiperServer.start();
        SignedInApp.signUp(server, "alice", null);
        alice = await(WiperClientService.connect(new WiperAccountContainer("alice", "secret1", server.uri(), null, true)));
        bob = SignedInApp.friend(server, alice, "bob");
    }

    @After
    public void tearDown() throws Exception {
        bob.logout(false);
        SignedInApp.forgetSession();
        server.stop();
    }

    @Test
    public void aBlockedContactsMessagesLeaveTheCountAndTheServerKeepsTheBlock() throws Exception {
        NewMessage.Builder hello = new NewMessage.Builder();
        hello.text = "hi alice";
        await(((Chat2) bob.contactsRepository.getContactById(id(alice)).getChat()).send(hello.build()));
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return alice.chatManager.countAllMessages() == 1;
            }
        });

        // the chats list's "Block user", confirmed
        ContactArchive.setStatus(alice.contactsRepository.getContactById(id(bob)), ConversationStatus.blocked);
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return alice.chatManager.countAllMessages() == 0;
            }
        });
        waitFor(new Supplier<Boolean>() {
            public Boolean get() { // the block reaches the server after the chat has left the count
                return storedContact().getStatus() == ConversationStatus.blocked;
            }
        });
        TContactEJ stored = storedContact();
        assertEquals(id(bob), stored.getID());
        assertEquals(ConversationStatus.blocked, stored.getStatus());
    }

    @Test
    public void aDeletedChatLeavesTheChatsAlsoAfterTheAppStartsAgain() throws Exception {
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                TContactEJ contact = alice.contactsManager.contactList.get(id(bob));
                return contact != null && contact.getSubscription() == TContactEJ.Subscription.both;
            }
        });
        // the chats list's "Delete chat": unsubscribes and drops the roster item (which cancels bob's subscription too);
        // the CHATS tab lists the contact list's contacts
        await(alice.contactsRepository.getContactById(id(bob)).delete());
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                TContactEJ theirs = bob.contactsManager.contactList.get(id(alice));
                return alice.contactsManager.contactList.get(id(bob)) == null && theirs.getSubscription() == TContactEJ.Subscription.none;
            }
        });
        server.markPaid(server.accountId("alice")); // an event posted after the delete's own: once it has come, so have they
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return alice.stateHolder.hasSubscription.get();
            }
        });
        assertNull(alice.contactsManager.contactList.get(id(bob)));

        // the app started again: alice's session from her database, synced with the server
        AccountId me = id(alice);
        await(alice.logout(false));
        WiperClient restarted = new WiperClientFactory(WiperApplication.getInstance()).apply(new WiperAccountContainer("alice", "secret1", server.uri(), me, true));
        await(restarted.api.getClientStore().initialize());
        await(restarted.connect());
        SignedInApp.online(restarted);
        SignedInApp.synced(restarted);
        assertNull(restarted.contactsManager.contactList.get(id(bob)));
        await(restarted.logout(false));
    }

    @Test
    public void aRosterPushRemovingThePartnersItemDropsTheContact() throws Exception {
        waitFor(new Supplier<Boolean>() {
            public Boolean get() { // the subscription handshake is over
                TContactEJ contact = alice.contactsManager.contactList.get(id(bob));
                return contact != null && contact.getSubscription() == TContactEJ.Subscription.both;
            }
        });
        // the server's push when bob's item leaves alice's roster (as from her other device), as RosterRequestRouter posts it
        RosterPacket push = new RosterPacket();
        push.setType(IQ.Type.set);
        RosterPacket.Item item = new RosterPacket.Item(alice.accountManager.getAccount(id(bob)).getJID(), null);
        item.setItemType(RosterPacket.ItemType.remove);
        push.addRosterItem(item);
        // seen as the contact list tells it: the server still holds the contact (the push is this test's own), so a
        // notice of the handshake still on its way (a contact/updated event, a read a push started) may bring it back at once
        final AtomicBoolean dropped = new AtomicBoolean();
        alice.contactsManager.contactList.addObserver(new Observer<ContactList>() {
            public void handleUpdate(ContactList list) {
                dropped.compareAndSet(false, list.get(id(bob)) == null);
            }
        });
        alice.api.getEventPoster().post(new RosterEvent(push));
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return dropped.get();
            }
        });
    }

    @Test
    public void aRenamedRoomShowsItsNewNameToTheOtherMember() throws Exception {
        final RoomChat room = await(alice.accountStore.createRoom("friends", null, Collections.<AccountId>emptySet(), Collections.singleton(id(bob))));
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return bob.accountStore.findRoom(room.getID()).isPresent();
            }
        });

        await(room.getEditor().setName("old friends"));
        assertEquals("old friends", room.getName());
        waitFor(new Supplier<Boolean>() { // as the room/updated event tells bob's session
            public Boolean get() {
                return "old friends".equals(bob.accountStore.findRoom(room.getID()).get().getName());
            }
        });
    }

    @Test
    public void usersWhoAreOfflineAreAddedOneAfterTheOther() throws Exception {
        for (String name : new String[] {"carol", "dave"}) { // signed up, no session
            SignedInApp.signUp(server, name, null);
            AccountId offline = await(alice.accountManager.find(AccountByUsername.request(name))).getID();
            assertEquals(offline, await(alice.contactsManager.fetchContact(offline)));
            assertEquals(name, Contact.GET_NAME.apply(alice.contactsRepository.getContactById(offline)));
        }
    }

    @Test
    public void aFailedReadOfThePhonesContactsIsReportedAsFailed() throws Exception {
        // no contacts provider on this phone: the read the sign-in starts fails
        final ContactsSource phoneContacts = WiperApplication.getInstance().addressBook.addressBook;
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return phoneContacts.getState() == SyncState.Failed;
            }
        });
    }

    private static AccountId id(WiperClient client) {
        return client.getSession().getId();
    }

    /** Alice's contact as the server keeps it. */
    private TContactEJ storedContact() {
        try {
            return await(alice.api.getWiperApiConnection().executeRequest(SelectContacts.request())).getData().get(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
