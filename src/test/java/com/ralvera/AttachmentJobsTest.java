package com.ralvera;

import static com.ralvera.android.app.SignedInApp.await;
import static com.ralvera.android.app.SignedInApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.account.WiperAccountContainer;
import com.ralvera.android.client.service.WiperClientService;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.connection.xmpp.XmppSlaveFSM;
import com.ralvera.stub.server.WiperServer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/** Attachments of a chat between two sessions against the server stand-in: alice sends, bob receives. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentJobsTest {
    static final byte[] PHOTO = jpeg();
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
        assertTrue(Attachment.HAS_PREVIEWS.apply(shown)); // the chat shows it in an image cell, not a file cell
        assertArrayEquals(PHOTO, Files.readAllBytes(await(shown.getFile()).toPath()));
    }

    @Test
    public void aReceivedPhotoOpenedInTheChatGoesToTheGalleryOnlyWithTheSwitchOn() throws Exception {
        // the save-media screen's two switches off: neither the sent nor the received photo is saved
        SharedPreferences settings = WiperApplication.getInstance().storage.prefs;
        settings.edit().putBoolean("incoming_save_to_gallery", false).putBoolean("outgoing_save_to_gallery", false).commit();
        final WiperClient bob = bob(null);
        final Attachment received = receivedPhoto(bob);
        final ShadowContentResolver gallery = Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        open(bob, received);
        assertTrue(gallery.getInsertStatements().isEmpty());

        settings.edit().putBoolean("incoming_save_to_gallery", true).commit();
        File file = open(bob, received);
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return !gallery.getInsertStatements().isEmpty();
            }
        });
        assertEquals(MediaStore.Images.Media.INTERNAL_CONTENT_URI, gallery.getInsertStatements().get(0).getUri());
        assertEquals(file.getAbsolutePath(), gallery.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA));
    }

    @Test
    public void aReceivedPhotoIsDownloadedByItselfAndSavedToTheGallery() throws Exception {
        ShadowStatFs.registerStats("/", 100000, 50000, 50000); // the 200 MB the auto-download asks for
        WiperApplication.getInstance().storage.prefs.edit().putBoolean("outgoing_save_to_gallery", false).commit(); // not alice's copy
        final WiperClient bob = bob(null);
        final Attachment received = receivedPhoto(bob);
        final ShadowContentResolver gallery = Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return bob.syncScheduler.getStore().contains(received.getID()) && !gallery.getInsertStatements().isEmpty();
            }
        });
        assertEquals(received.getPath(), gallery.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA));
    }

    @Test
    public void aVideoPickedFromTheGalleryReachesThePartnerWhoDownloadsIt() throws Exception {
        // a video the platform cannot make a thumbnail of (Robolectric reads no frames): sent without one
        GalleryVideo.video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        Files.write(GalleryVideo.video.toPath(), PHOTO);
        Robolectric.setupContentProvider(GalleryVideo.class, MediaStore.AUTHORITY);
        // what the chat screen makes of the picker's answer
        AttachmentFile picked = ContentUriAttachment.attachmentFactory.apply(
                MediaUtils.resolveContent(RuntimeEnvironment.getApplication(), Uri.parse("content://media/external/video/media/7")));

        Attachment received = received(bob(null), picked);
        assertEquals("video/mp4", received.getContentType());
        assertArrayEquals(PHOTO, Files.readAllBytes(await(received.getFile()).toPath()));
    }

    /** The device's gallery with one video (Robolectric has no media provider). */
    public static class GalleryVideo extends ContentProvider {
        static File video;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor row = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            row.addRow(new Object[] {video.getName(), video.length()});
            return row;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(video, ParcelFileDescriptor.MODE_READ_ONLY);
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

    /** What the chat cell does when the photo is tapped: loads it; the file, once the download is recorded. */
    private static File open(final WiperClient bob, final Attachment attachment) throws Exception {
        File file = await(ChatAttachmentActions.of(bob.syncScheduler.getStore()).createLoader(attachment));
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return bob.syncScheduler.getStore().contains(attachment.getID());
            }
        });
        return file;
    }

    @Test
    public void aReceivedPaymentAndTrackStillShowWhenTheChatIsLoadedFromTheStoreAgain() throws Exception {
        final WiperClient bob = bob(null);
        await(bob.contactsManager.fetchContact(alice.getSession().getId()));
        await(alice.contactsManager.fetchContact(bob.getSession().getId()));
        // what the wallet sends for a payment (UiUtils), then a shared track
        Transaction2 paid = new Transaction2();
        paid.setID("tx1");
        paid.setCurrency("BTC");
        NewMessage.Builder payment = new NewMessage.Builder();
        payment.transactions = Collections.singleton(paid);
        await(alice.chatManager.getChat(bob.getSession().getId(), true).send(payment.build()));
        MediaItem track = new MediaItem();
        track.setID("v1");
        track.setSource(MediaItem.Source.YOUTUBE);
        NewMessage.Builder tune = new NewMessage.Builder();
        tune.media = Collections.singletonList(track);
        await(alice.chatManager.getChat(bob.getSession().getId(), true).send(tune.build()));
        final AccountId aliceId = alice.getSession().getId();
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                Chat2 inbox = bob.chatManager.getChat(aliceId, true);
                return inbox.getItemCount() == 2 && !inbox.messageAt(1).getMedia().isEmpty();
            }
        });
        await(bob.logout(false));
        // his database worker writes a message after the chat has it (PersistentStore.addAll), and his
        // syncs write the chat's messages again: a read on that worker comes after what it was given
        await(bob.api.getClientStore().getAllChatMessages().load());

        // the app started again, offline: the chat comes from bob's database
        final WiperClient restarted = bob(bob.getSession().getId());
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                Chat2 chat = restarted.chatManager.getChat(aliceId, true);
                return chat != null && chat.getItemCount() == 2;
            }
        });
        Chat2 chat = restarted.chatManager.getChat(aliceId, true);
        assertEquals("tx1", chat.messageAt(0).getTransactions().iterator().next().getID());
        assertEquals("v1", chat.messageAt(1).getMedia().iterator().next().getID());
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

    /** A small JPEG, an image the server makes a preview of. */
    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Alice (a friend of bob's) sends him a photo; its attachment in bob's chat once it is known where it lies. */
    private Attachment receivedPhoto(WiperClient bob) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Files.write(file.toPath(), PHOTO);
        return received(bob, LocalAttachmentFile.createWithOriginal(file, Optional.<File>absent()));
    }

    /** Alice (a friend of bob's: each added the other) sends him the file; its attachment in bob's chat once it is known where it lies. */
    private Attachment received(final WiperClient bob, AttachmentFile file) throws Exception {
        await(bob.contactsManager.fetchContact(alice.getSession().getId()));
        await(alice.contactsManager.fetchContact(bob.getSession().getId()));
        NewMessage.Builder message = new NewMessage.Builder();
        message.attachments = Collections.singletonList(file);
        await(alice.chatManager.getChat(bob.getSession().getId(), true).send(message.build()));

        // the chat as the session holds it then (looked up each time, as the chat screen is handed it)
        final AccountId aliceId = alice.getSession().getId();
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                Chat2 inbox = bob.chatManager.getChat(aliceId, true);
                return inbox.getItemCount() == 1 && !inbox.messageAt(0).getAttachments().isEmpty()
                        && inbox.messageAt(0).getAttachments().get(0).isValid();
            }
        });
        Attachment received = bob.chatManager.getChat(aliceId, true).messageAt(0).getAttachments().get(0);
        // both sessions keep media in the app's one media folder: bob's phone is another, without alice's copy
        assertTrue(new File(received.getPath()).delete());
        return received;
    }
}
