package com.ralvera;

import static com.ralvera.ChatSessionTest.await;
import static com.ralvera.android.app.SignedInApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.account.WiperAccountContainer;
import com.ralvera.android.client.service.WiperClientService;
import com.ralvera.core.connection.xmpp.XmppSlaveFSM;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Attachments of a chat between two sessions against the server stand-in: alice sends, bob receives. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentJobsTest {
    private static final byte[] PHOTO = "not really a jpeg".getBytes();
    private WiperServer server;
    private WiperClient alice;
    private final List<WiperClient> bobs = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SignedInApp.forgetSession();
        server = WiperServer.start();
        SignedInApp.signUp(server, "alice", null);
        SignedInApp.signUp(server, "bob", null);
        alice = await(WiperClientService.connect(new WiperAccountContainer("alice", "secret1", server.uri(), null, true)));
        online(alice);
    }

    @After
    public void tearDown() throws Exception {
        for (WiperClient bob : bobs) {
            await(bob.logout(false));
        }
        SignedInApp.forgetSession();
        server.stop();
    }

    @Test
    public void aReceivedPhotoStillShowsAndOpensWhenTheChatIsLoadedFromTheStoreAgain() throws Exception {
        WiperClient bob = bob(null);
        Attachment received = receivedPhoto(bob);
        await(received.getFile());
        await(bob.logout(false));

        // the app started again, before it is back online: the chat comes from bob's database
        final WiperClient restarted = bob(bob.getSession().getId());
        final AccountId aliceId = alice.getSession().getId();
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                Chat2 chat = restarted.chatManager.getChat(aliceId, true);
                return chat != null && chat.getItemCount() == 1;
            }
        });
        Attachment shown = restarted.chatManager.getChat(aliceId, true).messageAt(0).getAttachments().get(0);
        assertEquals("photo.jpg", shown.getName());
        assertArrayEquals(PHOTO, Files.readAllBytes(await(shown.getFile()).toPath()));
    }

    /**
     * Bob's session as the client service makes one: created, its stores restored, then connected;
     * with the account's id as the stored account keeps it after the first login, left offline.
     */
    private WiperClient bob(AccountId stored) throws Exception {
        final WiperClient bob = new WiperClientFactory(WiperApplication.getInstance())
                .apply(new WiperAccountContainer("bob", "secret1", server.uri(), stored, true));
        bobs.add(bob);
        await(bob.api.getClientStore().initialize());
        if (stored == null) {
            await(bob.connect());
            online(bob);
        }
        return bob;
    }

    private static void online(final WiperClient client) {
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return client.api.getConnectionControl().getXmppFsm().getCurrentStateId() == XmppSlaveFSM.State.Connected;
            }
        });
    }

    /** Alice (a friend of bob's) sends him a photo; its attachment in bob's chat once it is known where it lies. */
    private Attachment receivedPhoto(WiperClient bob) throws Exception {
        await(bob.contactsManager.fetchContact(alice.getSession().getId()));
        await(alice.contactsManager.fetchContact(bob.getSession().getId()));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Files.write(file.toPath(), PHOTO);
        NewMessage.Builder message = new NewMessage.Builder();
        message.attachments = Collections.singletonList(LocalAttachmentFile.createWithOriginal(file, Optional.<File>absent()));
        await(alice.chatManager.getChat(bob.getSession().getId(), true).send(message.build()));

        final Chat2 inbox = bob.chatManager.getChat(alice.getSession().getId(), true);
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return inbox.getItemCount() == 1 && !inbox.messageAt(0).getAttachments().isEmpty()
                        && inbox.messageAt(0).getAttachments().get(0).isValid();
            }
        });
        return inbox.messageAt(0).getAttachments().get(0);
    }
}
