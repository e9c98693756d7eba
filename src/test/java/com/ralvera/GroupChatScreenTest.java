package com.ralvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.MainActivityTab;
import com.ralvera.android.ui.MainActivity_;
import com.ralvera.android.app.images.WiperPreview;
import com.ralvera.android.app.account.WiperAccountContainer;
import com.ralvera.android.client.service.WiperClientService;
import com.ralvera.android.ui.LauncherActivity;
import com.ralvera.android.ui.chats.SendToChatActivity_;
import com.ralvera.android.ui.groups.activity.GroupChatActivity_;
import com.ralvera.android.ui.groups.cell.GroupMessageImageView;
import com.ralvera.android.ui.movie.activity.MovieActivity_;
import com.ralvera.android.ui.util.view.WipeableListView;
import com.ralvera.client.groupchat.message.RoomMessage;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.struct.TRoomMessageData;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.stub.server.WiperServer;
import com.ralvera.utils.observers.Observer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

/** The group chat screen through the session the program creates, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatScreenTest {
    private WiperServer server;
    private WiperClient alice;

    @Before
    public void setUp() throws Exception {
        server = WiperServer.start();
        SignedInApp.signUp(server, "alice", null);
        SignedInApp.signUp(server, "bob", null);
        alice = await(WiperClientService.connect(new WiperAccountContainer("alice", "secret1", server.uri(), null, true)));
    }

    @After
    public void tearDown() throws Exception {
        SignedInApp.forgetSession();
        server.stop();
    }

    @Test
    public void openGroupChatShowsTheRoomsMessages() throws Exception {
        RoomChat room = roomWithBob();
        NewMessage.Builder hello = new NewMessage.Builder();
        hello.text = "hi all";
        await(room.send(hello.build()));

        GroupChatActivity_ screen = open(room.getID());
        assertEquals("friends", screen.getSupportActionBar().getTitle().toString()); // the room's name
        final WipeableListView list = (WipeableListView) screen.findViewById(R.id.list);
        until(new Supplier<Boolean>() {
            public Boolean get() {
                return list.getCount() > 0;
            }
        });
        boolean shown = false;
        for (int row = 0; row < list.getCount(); row++) {
            shown |= shows(list.getAdapter().getView(row, null, list.getWrappedList()), "hi all");
        }
        assertTrue(shown);
        // the room's first row, the user's own creating of it
        final View created = list.getAdapter().getView(0, null, list.getWrappedList());
        until(() -> shows(created, screen.getString(R.string.group_service_message_you_created_group, "friends")));
    }

    @Test
    public void theWipeDialogIsLeftOutWhenTheScreenIsRebuilt() throws Exception {
        RoomChat room = roomWithBob();
        WiperApplication.getInstance().navigator.openGroupChat(room.getID());
        ActivityController<GroupChatActivity_> screen = Robolectric.buildActivity(GroupChatActivity_.class,
                Shadows.shadowOf(WiperApplication.getInstance()).getNextStartedActivity()).setup();
        WipeDialogFragment.newGroupInstance(room).show(screen.get().getFragmentManager(), "dialog"); // as the menu's wipe shows it
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        screen.recreate(); // the phone turned: the system rebuilds the screen and its fragments
        assertNull(((DialogFragment) screen.get().getFragmentManager().findFragmentByTag("dialog")).getDialog());
    }

    @Test
    public void theComposersTextGoesToTheRoom() throws Exception {
        final FlakeId room = roomWithBob().getID();
        GroupChatActivity_ screen = open(room);
        ((TextView) screen.findViewById(R.id.message_edit)).setText("on my way");
        screen.findViewById(R.id.send_message_btn).performClick();
        until(new Supplier<Boolean>() {
            public Boolean get() {
                // the room as the app's archive holds it (the screen's room)
                for (RoomMessage message : WiperApplication.getInstance().getRoomArchiveOptional().get().findRoom(room).get()) {
                    if (message.getID() != null && message.getText() != null && Html.fromHtml(message.getText()).toString().contains("on my way")) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void aPhotoAMemberSendsShowsInAnImageCell() throws Exception {
        final WiperClient bob = SignedInApp.peer(server, "bob"); // an account alice has not looked up
        final FlakeId room = await(alice.accountStore.createRoom("friends", null, ImmutableSet.of(alice.getSession().getId()), ImmutableSet.of(bob.getSession().getId()))).getID();
        GroupChatActivity_ screen = open(room);
        SignedInApp.waitFor(() -> bob.accountStore.findRoom(room).isPresent());
        await(bob.accountStore.findRoom(room).get().send(photo()));
        await(bob.logout(false));

        final WipeableListView list = (WipeableListView) screen.findViewById(R.id.list);
        until(() -> list.getCount() == 2); // the room's creation, the photo
        final View cell = list.getAdapter().getView(1, null, list.getWrappedList());
        assertTrue(cell instanceof GroupMessageImageView);
        until(() -> shows(cell, "bob")); // its author row
    }

    @Test
    public void tracksSharedToTheRoomShowInTheirCellsAlsoWhenTheScreenIsOpenedAgain() throws Exception {
        final WiperClient bob = SignedInApp.peer(server, "bob");
        final FlakeId room = await(alice.accountStore.createRoom("friends", null, ImmutableSet.of(alice.getSession().getId()), ImmutableSet.of(bob.getSession().getId()))).getID();
        await(alice.accountStore.findRoom(room).get().send(track("v1", "Song A"))); // as the share screen sends it
        SignedInApp.waitFor(() -> bob.accountStore.findRoom(room).isPresent());
        await(bob.accountStore.findRoom(room).get().send(track("v2", "Song B")));
        await(bob.logout(false));

        for (int opened = 0; opened < 2; opened++) {
            final WipeableListView list = (WipeableListView) open(room).findViewById(R.id.list);
            until(() -> list.getCount() == 3); // the room's creation, alice's track, bob's
            assertTrue(shows(list.getAdapter().getView(1, null, list.getWrappedList()), "Song A"));
            final View received = list.getAdapter().getView(2, null, list.getWrappedList());
            assertTrue(shows(received, "Song B"));
            until(() -> shows(received, "bob")); // its author row
        }
    }

    @Test
    public void aFilmLinkSharedIntoTheAppReachesTheGroupAsAFilmCell() throws Exception {
        final WiperClient bob = SignedInApp.peer(server, "bob");
        final FlakeId room = await(alice.accountStore.createRoom("friends", null, ImmutableSet.of(alice.getSession().getId()), ImmutableSet.of(bob.getSession().getId()))).getID();
        server.addMovie("{\"id\":301,\"title\":\"Glass Orchard\",\"alias\":\"glass-orchard\",\"premium\":false,\"video\":{\"id\":3011,"
                + "\"playlist\":{\"key\":\"movies/301/full.m3u8\"},\"cover\":{\"key\":\"movies/301/cover.jpg\"},\"video_files\":[{\"key\":\"movies/301/full.mp4\",\"meta-info\":{\"duration\":5400}}]}}");
        // the movie page's Share (UiUtils.shareMovie), shared into the app and sent from its share screen's GROUPS tab
        WiperApplication app = WiperApplication.getInstance();
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").setClass(app, LauncherActivity.class)
                .putExtra(Intent.EXTRA_TEXT, app.getString(R.string.movie_share, "Glass Orchard", server.uri().resolve("video/301/glass-orchard")));
        Robolectric.buildActivity(LauncherActivity.class, share).setup();
        SendToChatActivity_ picker = Robolectric.buildActivity(SendToChatActivity_.class, Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        picker.viewPager.setCurrentItem(1); // GROUPS
        final ListView groups = (ListView) picker.tabAdapter.getFragmentAt(1).getView().findViewById(R.id.list);
        until(() -> groups.getAdapter() != null && groups.getAdapter().getCount() > groups.getHeaderViewsCount());
        groups.performItemClick(null, groups.getHeaderViewsCount(), 0);

        until(() -> bob.accountStore.findRoom(room).isPresent() && Iterables.size(bob.accountStore.findRoom(room).get()) == 2);
        RoomMessage received = Iterables.get(bob.accountStore.findRoom(room).get(), 1);
        assertEquals(TRoomMessageData.Type.wiper_film, received.getPayloadType());
        assertEquals(MediaItem.Source.MOVIE, received.getMediaItem().get().getSource());
        assertEquals("301", received.getMediaItem().get().getID());
        await(bob.logout(false));

        GroupChatActivity_ screen = open(room);
        final WipeableListView list = (WipeableListView) screen.findViewById(R.id.list);
        until(() -> list.getCount() == 2); // the room's creation, the film
        assertEquals(TRoomMessageData.Type.wiper_film, Iterables.get(app.getRoomArchiveOptional().get().findRoom(room).get(), 1).getPayloadType());
        final View sent = list.getAdapter().getView(1, null, list.getWrappedList());
        assertTrue(shows(sent, "Glass Orchard \u2022 01:30:00"));
        Shadows.shadowOf(screen).clearNextStartedActivities();
        sent.findViewById(R.id.play).performClick(); // a film item opens its movie's page
        final Intent[] opened = new Intent[1];
        until(() -> (opened[0] = Shadows.shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(MovieActivity_.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(301, opened[0].getLongExtra("com.ralvera.android.movie.ID", 0));
    }

    @Test
    public void aGroupHoldingAFilmAndATrackShowsAllItsRowsWhenTheAppStartsAgain() throws Exception {
        final WiperClient bob = SignedInApp.peer(server, "bob");
        final FlakeId room = await(alice.accountStore.createRoom("friends", null, ImmutableSet.of(alice.getSession().getId()), ImmutableSet.of(bob.getSession().getId()))).getID();
        NewMessage film = track("301", "Glass Orchard"); // as the movie page's Share sends a film
        Iterables.getOnlyElement(film.media).setSource(MediaItem.Source.MOVIE);
        SignedInApp.waitFor(() -> bob.accountStore.findRoom(room).isPresent());
        await(bob.accountStore.findRoom(room).get().send(film));
        await(bob.logout(false));
        until(() -> Iterables.size(alice.accountStore.findRoom(room).get()) == 2);
        await(alice.accountStore.findRoom(room).get().send(track("v1", "Song A")));

        // the app started again: alice's session ends and signs in again, her group comes from her phone's store
        WiperClientService.disconnectClient();
        alice = await(WiperClientService.autoConnect());
        final WipeableListView list = (WipeableListView) open(room).findViewById(R.id.list);
        until(() -> list.getCount() == 3); // the room's creation, bob's film, alice's track
        RoomMessage received = Iterables.get(alice.accountStore.findRoom(room).get(), 1);
        assertEquals(TRoomMessageData.Type.wiper_film, received.getPayloadType());
        assertEquals(MediaItem.Source.MOVIE, received.getMediaItem().get().getSource());
        assertTrue(shows(list.getAdapter().getView(1, null, list.getWrappedList()), "Glass Orchard"));
        assertTrue(shows(list.getAdapter().getView(2, null, list.getWrappedList()), "Song A"));
    }

    @Test
    public void aGroupThatGotMessagesWhileTheAppWasOffOpensAtItsNewestMessage() throws Exception {
        final WiperClient bob = SignedInApp.peer(server, "bob");
        final FlakeId room = await(alice.accountStore.createRoom("Photo Walk", null, ImmutableSet.of(alice.getSession().getId()), ImmutableSet.of(bob.getSession().getId()))).getID();
        for (String text : new String[] {"meet at the bridge", "bring a wide lens", "golden hour is at seven", "who has the map", "I do", "see you there"}) {
            NewMessage.Builder message = new NewMessage.Builder();
            message.text = text;
            await(alice.accountStore.findRoom(room).get().send(message.build()));
        }
        SignedInApp.waitFor(() -> bob.accountStore.findRoom(room).isPresent());
        // the app is closed, bob writes three times, the app starts again (auto-login)
        WiperClientService.disconnectClient();
        for (String text : new String[] {"running late", "start without me", "Tripod is in my car"}) {
            NewMessage.Builder message = new NewMessage.Builder();
            message.text = text;
            await(bob.accountStore.findRoom(room).get().send(message.build()));
        }
        await(bob.logout(false));
        alice = await(WiperClientService.autoConnect());

        // the group opened from the GROUPS tab; the stand-in (its state held) answers once the screen shows the group's rows from the phone
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        main.viewPager.setCurrentItem(MainActivityTab.GROUPS.ordinal());
        final GroupsListFragment tab = (GroupsListFragment) main.getPagerAdapter().getFragmentAt(MainActivityTab.GROUPS.ordinal());
        until(() -> tab.adapter != null && tab.adapter.getCount() == 1);
        tab.listView.performItemClick(null, tab.listView.getHeaderViewsCount(), 0);
        final ListView list;
        synchronized (ReflectionHelpers.getField(server, "state")) {
            list = ((WipeableListView) Robolectric.buildActivity(GroupChatActivity_.class, Shadows.shadowOf(main).getNextStartedActivity())
                    .setup().get().findViewById(R.id.list)).getWrappedList();
            until(() -> list.getChildCount() > 0);
        }
        // the screen as the server's rows reach it: the main thread's tasks one at a time, then the list's next layout
        ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        while (list.getCount() < 10 && System.currentTimeMillis() < end) { // the room's creation, alice's six, bob's three
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        layout(list);
        assertEquals(9, list.getLastVisiblePosition());
        assertTrue(shows(list.getChildAt(list.getChildCount() - 1), "Tripod is in my car"));
    }

    @Test
    public void aGroupThatGotMoreThanAPageWhileTheAppWasOffOpensAtItsNewestMessageWithAllOfThem() throws Exception {
        final WiperClient bob = SignedInApp.peer(server, "bob");
        final FlakeId room = await(alice.accountStore.createRoom("Long Hike", null, ImmutableSet.of(alice.getSession().getId()), ImmutableSet.of(bob.getSession().getId()))).getID();
        SignedInApp.waitFor(() -> bob.accountStore.findRoom(room).isPresent());
        // the app is closed, bob writes 45 times (more than a page), the app starts again (auto-login)
        WiperClientService.disconnectClient();
        for (int step = 1; step <= 45; step++) {
            NewMessage.Builder message = new NewMessage.Builder();
            message.text = String.format("Step %02d", step);
            await(bob.accountStore.findRoom(room).get().send(message.build()));
        }
        await(bob.logout(false));
        alice = await(WiperClientService.autoConnect());

        // the group opened from the GROUPS tab; the server's rows reach the screen before its first layout
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        main.viewPager.setCurrentItem(MainActivityTab.GROUPS.ordinal());
        final GroupsListFragment tab = (GroupsListFragment) main.getPagerAdapter().getFragmentAt(MainActivityTab.GROUPS.ordinal());
        until(() -> tab.adapter != null && tab.adapter.getCount() == 1);
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // as the tap on the row leaves a device
        tab.listView.performItemClick(null, tab.listView.getHeaderViewsCount(), 0);
        ActivityController<GroupChatActivity_> screen = Robolectric.buildActivity(GroupChatActivity_.class, Shadows.shadowOf(main).getNextStartedActivity())
                .create().start().postCreate(null).resume();
        final ListView list = ((WipeableListView) screen.get().findViewById(R.id.list)).getWrappedList();
        try {
            until(() -> list.getCount() == 46); // the room's creation, bob's 45
        } catch (TimeoutException e) {
            assertEquals(46, list.getCount());
        }
        screen.visible();
        // until the newest row shows its sender (looked up after the start) and the list is laid out again
        until(() -> list.getChildCount() > 0 && shows(list.getChildAt(list.getChildCount() - 1), "bob") && !list.isLayoutRequested());
        assertEquals(45, list.getLastVisiblePosition());
        assertTrue(list.getChildAt(list.getChildCount() - 1).getBottom() <= list.getHeight() - list.getPaddingBottom()); // the newest row fully in view
        for (int row = 1; row <= 45; row++) {
            assertTrue(shows(list.getAdapter().getView(row, null, list), String.format("Step %02d", row)));
        }
        // the user scrolls up; bob's next message leaves the row he reads in place (the list laid out after each main-thread task)
        list.setSelectionFromTop(31, 0);
        layout(list);
        final WiperClient bobAgain = SignedInApp.peer(server, "bob");
        NewMessage.Builder message = new NewMessage.Builder();
        message.text = "Water stop in 10";
        bobAgain.accountStore.findRoom(room).get().send(message.build());
        ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 20000; list.getCount() < 47 && System.currentTimeMillis() < end; layout(list)) {
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        looper.idle();
        layout(list);
        assertEquals(47, list.getCount());
        assertEquals(31, list.getFirstVisiblePosition());
    }

    private static void layout(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    @Test
    public void aGroupKeepsTheRowsThePhoneHoldsAcrossTwoStartsOfTheApp() throws Exception {
        final FlakeId room = roomWithBob().getID();
        for (String text : new String[] {"Step 01", "Step 02"}) {
            NewMessage.Builder message = new NewMessage.Builder();
            message.text = text;
            await(alice.accountStore.findRoom(room).get().send(message.build()));
        }
        until(() -> Iterables.size(alice.accountStore.findRoom(room).get()) == 3); // the room's creation, alice's two
        // the app started twice (auto-login), the server not asked for the group's history
        for (int start = 0; start < 2; start++) {
            WiperClientService.disconnectClient();
            alice = await(WiperClientService.autoConnect());
            until(() -> alice.accountStore.findRoom(room).isPresent() && Iterables.size(alice.accountStore.findRoom(room).get()) > 0);
        }
        // the group's rows the phone holds, as the room's restore reads them
        assertEquals(3, Iterables.size(await(alice.api.getClientStore().getRoomMessages(room).load())));
    }

    @Test
    public void theSendersPhotoCellFindsThePreviewItFirstAskedForByTheLocalId() throws Exception {
        final RoomChat room = roomWithBob();
        final List<String> localIds = new ArrayList<>(); // of the room's messages not yet on the server
        room.addObserver(new Observer<RoomChat>() {
            public void handleUpdate(RoomChat chat) {
                for (RoomMessage message : chat) {
                    if (message.getID() == null) {
                        localIds.add(message.getLocalID());
                    }
                }
            }
        });
        RoomMessage sent = await(room.send(photo()));
        Attachment photo = sent.getAttachment().get();
        // the preview's address as GroupMessageImageView.createPreview makes it before the message has its id
        WiperPreview preview = WiperPreview.create(room.getID(), localIds.get(0), photo.getID(), photo.getPreviews().get(0).getID());
        assertTrue(PreviewRequestHandler.findPreview(preview).isPresent());
        // and by its id once the room is archived (its screen opened from the archived groups)
        alice.roomArchive.archive(room);
        until(() -> !Iterables.contains(alice.roomArchive, room));
        assertTrue(PreviewRequestHandler.findPreview(WiperPreview.create(room.getID(), sent.getID(), photo.getID(), photo.getPreviews().get(0).getID())).isPresent());
    }

    @Test
    public void aMessageInAGroupShowsOnItsRowOfTheShownGroupsTab() throws Exception {
        final WiperClient bob = SignedInApp.peer(server, "bob");
        final FlakeId room = await(alice.accountStore.createRoom("friends", null, ImmutableSet.of(alice.getSession().getId()), ImmutableSet.of(bob.getSession().getId()))).getID();
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        main.viewPager.setCurrentItem(MainActivityTab.GROUPS.ordinal());
        final GroupsListFragment tab = (GroupsListFragment) main.getPagerAdapter().getFragmentAt(MainActivityTab.GROUPS.ordinal());
        until(() -> tab.adapter != null && tab.adapter.getCount() == 1); // the room's row
        SignedInApp.waitFor(() -> bob.accountStore.findRoom(room).isPresent());
        NewMessage.Builder text = new NewMessage.Builder();
        text.text = "see you at eight";
        await(bob.accountStore.findRoom(room).get().send(text.build()));
        await(bob.logout(false));

        // the row as the tab shows it, its last message
        until(() -> shows(tab.listView.getChildAt(tab.listView.getHeaderViewsCount()), "see you at eight"));
    }

    /** A track as ForwardTracksFragment sends it to a group. */
    private static NewMessage track(String id, String title) {
        MediaItem track = new MediaItem();
        track.setID(id);
        track.setTitle(title);
        track.setSource(MediaItem.Source.YOUTUBE);
        track.setLength(185);
        NewMessage.Builder message = new NewMessage.Builder();
        message.media = Collections.singletonList(track);
        return message.build();
    }

    /** A photo as AttachmentJobsTest sends it. */
    private static NewMessage photo() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Files.write(file.toPath(), AttachmentJobsTest.PHOTO);
        NewMessage.Builder photo = new NewMessage.Builder();
        photo.attachments = Collections.singletonList(LocalAttachmentFile.createWithOriginal(file, Optional.<File>absent()));
        return photo.build();
    }

    private RoomChat roomWithBob() throws Exception {
        AccountId me = alice.getSession().getId();
        AccountId bob = await(alice.accountManager.find(AccountByUsername.request("bob"))).getID();
        return await(alice.accountStore.createRoom("friends", null, ImmutableSet.of(me), ImmutableSet.of(bob)));
    }

    /** The group chat screen as ChatMapNavigator opens it. */
    private static GroupChatActivity_ open(FlakeId room) {
        WiperApplication.getInstance().navigator.openGroupChat(room);
        Intent opened = Shadows.shadowOf(WiperApplication.getInstance()).getNextStartedActivity();
        assertEquals(GroupChatActivity_.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(GroupChatActivity_.class, opened).setup().get();
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }


    private static void until(Supplier<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.get()) {
            if (System.currentTimeMillis() > end) {
                throw new TimeoutException();
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static <T> T await(final Future<T> future) throws Exception {
        until(new Supplier<Boolean>() {
            public Boolean get() {
                return future.isDone();
            }
        });
        return future.get();
    }
}
