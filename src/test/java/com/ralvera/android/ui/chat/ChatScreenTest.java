package com.ralvera.android.ui.chat;

import static com.ralvera.android.app.SignedInApp.await;
import static com.ralvera.android.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.AccountId;
import com.ralvera.Chat2;
import com.ralvera.ChatFragment;
import com.ralvera.GeoLocation2;
import com.ralvera.StoredChatMessage;
import com.ralvera.WiperClient;
import com.ralvera.VoiceNoteInputController;
import com.ralvera.VoiceRecorder;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.account.WiperAccountContainer;
import com.ralvera.android.client.service.WiperClientService;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.ui.chat.cell.ChatMessageGeolocView;
import com.ralvera.android.ui.chat.cell.ChatMessageVoiceNoteView;
import com.ralvera.android.ui.util.view.WipeableListView;
import com.ralvera.stub.server.WiperServer;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.Target;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The chat screen (ChatActivity_ with its ChatFragment) sending to a partner, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {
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
    public void theComposersTextReachesThePartner() throws Exception {
        ChatActivity_ screen = openChatWithBob();
        assertTrue(screen.findViewById(R.id.message_edit).getWidth() > 0); // the composer's field shows
        ((TextView) screen.findViewById(R.id.message_edit)).setText("hello bob");
        screen.findViewById(R.id.send_message_btn).performClick();

        assertEquals("hello bob", android.text.Html.fromHtml(received().getText()).toString().trim());
    }

    @Test
    public void aFileAttachedOnTheChatScreenReachesThePartner() throws Exception {
        File file = File.createTempFile("notes", ".txt");
        Files.write(file.toPath(), "meeting at noon".getBytes("UTF-8"));
        ChatActivity_ screen = openChatWithBob();
        fragment(screen).onContextItemSelected(new RoboMenuItem(R.id.menu_file));
        answer(screen, new Intent().setData(Uri.fromFile(file)));

        // bob's chat with alice, once its message holds the file and where it lies
        final Chat2 inbox = (Chat2) bob.contactsRepository.getContactById(id(alice)).getChat();
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return inbox.getItemCount() > 0 && !inbox.messageAt(0).getAttachments().isEmpty()
                        && inbox.messageAt(0).getAttachments().get(0).isValid();
            }
        });
        assertEquals(file.getName(), inbox.messageAt(0).getAttachments().get(0).getName());
        assertEquals("meeting at noon", new String(Files.readAllBytes(await(inbox.messageAt(0).getAttachments().get(0).getFile()).toPath()), "UTF-8"));
    }

    @Test
    public void aPlacePickedOnTheMapReachesThePartnerAsALocation() throws Exception {
        ChatActivity_ screen = openChatWithBob();
        fragment(screen).onContextItemSelected(new RoboMenuItem(R.id.menu_location));
        answer(screen, new Intent().putExtra(LocationSelectorActivity.resultExtra, new LatLng(48.85, 2.35)));

        GeoLocation2 location = received().getLocation().get();
        assertEquals(48.85, location.lat, 1e-9);
        assertEquals(2.35, location.lon, 1e-9);
    }

    @Test
    public void aLocationsMapShowsItsSpinnerWhileItLoads() throws Exception {
        View cell = locationCell();
        assertEquals(View.VISIBLE, SignedInApp.find(cell, ProgressWheel.class).getVisibility());
    }

    @Test
    public void aLocationsMapThatFailsToLoadShowsNoSpinner() throws Exception {
        View cell = locationCell();
        // the image loader's answer for a map that could not be fetched
        ReflectionHelpers.<Target>getField(cell, "wheelTarget").onBitmapFailed(null);
        assertEquals(View.GONE, SignedInApp.find(cell, ProgressWheel.class).getVisibility());
    }

    @Test
    public void aVoiceNoteRecordedOnTheChatScreenShowsThereAndReachesThePartner() throws Exception {
        ChatActivity_ screen = openChatWithBob();
        View record = screen.findViewById(R.id.record_voice);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        final VoiceNoteInputController composer = fragment(screen).composer;
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // past the start delay
                Optional<ListenableFuture<VoiceRecorder>> recording = ReflectionHelpers.getField(composer, "pendingRecording");
                return recording.isPresent() && recording.get().isDone();
            }
        });
        // the microphone's sound, as the recorder writes it to its file
        Optional<ListenableFuture<VoiceRecorder>> recording = ReflectionHelpers.getField(composer, "pendingRecording");
        File sound = ReflectionHelpers.getField(recording.get().get(), "outputFile");
        Files.write(sound.toPath(), new byte[2048]);
        Thread.sleep(1100); // a note of more than a second
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));

        assertTrue(received().getAttachments().get(0).isVoiceNote());
        // the sender's list shows the note's cell (to play it from)
        final WipeableListView list = (WipeableListView) screen.findViewById(R.id.list);
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    if (list.getAdapter().getView(i, null, list.getWrappedList()) instanceof ChatMessageVoiceNoteView) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void aPartnerWhoGaveNoNameIsNamedByTheUsernameInTheTitleAndTheWipeDialog() throws Exception {
        ChatActivity_ screen = openChatWithBob(); // bob signed up with no name
        assertEquals("bob", ((TextView) screen.findViewById(R.id.action_bar_title)).getText().toString());

        fragment(screen).onContextItemSelected(new RoboMenuItem(R.id.menu_wipe));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AlertDialog wipe = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.wipe_dialog_body, "bob"), Shadows.shadowOf(wipe).getMessage().toString());
    }

    /** The chat with bob as the app opens it from a contact (ChatMapNavigator). */
    private ChatActivity_ openChatWithBob() {
        WiperApplication.getInstance().navigator.navigateToChatWithFlag(id(bob), true);
        final Intent[] opened = new Intent[1];
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                if (opened[0] == null) {
                    opened[0] = Shadows.shadowOf(WiperApplication.getInstance()).getNextStartedActivity();
                }
                return opened[0] != null;
            }
        });
        assertEquals(ChatActivity_.class.getName(), opened[0].getComponent().getClassName());
        return Robolectric.buildActivity(ChatActivity_.class, opened[0]).setup().get();
    }

    /** The cell of a location alice sent on the chat screen, as the list binds it, its map just requested. */
    private View locationCell() {
        ChatActivity_ screen = openChatWithBob();
        fragment(screen).onContextItemSelected(new RoboMenuItem(R.id.menu_location));
        answer(screen, new Intent().putExtra(LocationSelectorActivity.resultExtra, new LatLng(48.85, 2.35)));
        final WipeableListView list = (WipeableListView) screen.findViewById(R.id.list);
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return list.getAdapter().getCount() > 0;
            }
        });
        View cell = list.getAdapter().getView(0, null, list.getWrappedList());
        assertTrue(cell instanceof ChatMessageGeolocView);
        return cell;
    }

    private static ChatFragment fragment(ChatActivity_ screen) {
        return (ChatFragment) screen.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** The screen the chat started for a result (the picker) answers with the data given. */
    private static void answer(ChatActivity_ screen, Intent data) {
        ShadowActivity shadow = Shadows.shadowOf(screen);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    }

    /** The message bob's session received from alice, once there is one. */
    private StoredChatMessage received() {
        // bob's chat with alice (alice is his contact)
        final Chat2 chat = (Chat2) bob.contactsRepository.getContactById(id(alice)).getChat();
        waitFor(new Supplier<Boolean>() {
            public Boolean get() {
                return chat.getItemCount() > 0;
            }
        });
        return chat.messageAt(0);
    }

    private static AccountId id(WiperClient client) {
        return client.getSession().getId();
    }


}
