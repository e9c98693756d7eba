package com.ralvera.android.ui.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.AccountId;
import com.ralvera.Anchor;
import com.ralvera.Chat2;
import com.ralvera.SyncableListFragment;
import com.ralvera.FlakeId;
import com.ralvera.RoomChat;
import com.ralvera.WiperClient;
import com.ralvera.android.app.SignedInApp;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.tracking.Properties;
import com.ralvera.android.R;
import com.ralvera.android.ui.MainActivity_;
import com.ralvera.android.ui.chat.ChatActivity_;
import com.ralvera.android.ui.chat.adapter.ChatMessagePiece;
import com.ralvera.client.groupchat.message.RoomMessage;
import com.ralvera.client.media.MediaItem;
import com.ralvera.stub.server.WiperServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Sharing tracks: a track shared from the player to a group or a chat arrives in that chat (and stays in the sender's). */
@RunWith(RobolectricTestRunner.class)
public class ShareTracksTest {
    private WiperServer server;
    private WiperClient bob;

    @After
    public void stop() throws Exception {
        if (bob != null) {
            bob.logout(false);
        }
        SignedInApp.logOut();
        server.stop();
    }

    @Test
    public void aTrackSharedToAGroupIsSentToItsChat() throws Exception {
        server = WiperServer.start();
        final WiperClient alice = SignedInApp.logIn(server, "alice");
        final ListenableFuture<RoomChat> created = alice.accountStore.createRoom("friends", null,
                ImmutableSet.of(alice.getSession().getId()), ImmutableSet.<AccountId>of());
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return created.isDone();
            }
        });
        final FlakeId room = created.get().getID();

        final ShareMediaWithActivity share = shareScreen();
        share.viewPager.setCurrentItem(1);
        final ListView groups = ((com.ralvera.ForwardTracksFragment) share.tabAdapter.getFragmentAt(1)).listView;
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return groups.getAdapter() != null && groups.getAdapter().getCount() == 1;
            }
        });
        groups.performItemClick(null, 0, 0);

        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                for (RoomMessage message : WiperApplication.getInstance().getRoomArchiveOptional().get().findRoom(room).get()) {
                    if (message.getID() != null && message.getMediaItem().isPresent() && "v1".equals(message.getMediaItem().get().getID())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void aTrackSharedToAChatIsSentToThePartner() throws Exception {
        server = WiperServer.start();
        final WiperClient alice = SignedInApp.logIn(server, "alice");
        bob = SignedInApp.friend(server, alice, "bob");
        final ShareMediaWithActivity share = shareScreen();
        final ListView chats = ((SyncableListFragment<ListView>) share.tabAdapter.getFragmentAt(0)).listView;
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return chats.getAdapter() != null && chats.getAdapter().getCount() > 0;
            }
        });
        chats.performItemClick(null, 0, 0); // bob's chat

        final Chat2 inbox = SignedInApp.chatWith(bob, alice);
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return inbox.getItemCount() == 1 && !inbox.messageAt(0).getMedia().isEmpty()
                        && "v1".equals(inbox.messageAt(0).getMedia().iterator().next().getID());
            }
        });
        // alice's own copy, read back from the server as her chat screen does when opened, keeps the track: its cell shows
        final Chat2 sent = SignedInApp.chatWith(alice, bob);
        SignedInApp.waitFor(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return sent.getItemCount() == 1 && sent.messageAt(0).getID() != null;
            }
        });
        SignedInApp.await(sent.fetchHistory(Anchor.fromFlakeId(sent.messageAt(0).getID()), 1, 0));
        WiperApplication.getInstance().navigator.navigateToChatWithFlag(bob.getSession().getId(), false);
        final Activity chat = Robolectric.buildActivity(ChatActivity_.class, shadowOf(WiperApplication.getInstance()).getNextStartedActivity()).setup().get();
        final ListAdapter rows = ((StickyListHeadersListView) chat.findViewById(R.id.list)).getAdapter();
        assertEquals(1, rows.getCount());
        assertEquals(ChatMessagePiece.DataType.Media, ((ChatMessagePiece) rows.getItem(0)).type);
    }

    /** The share screen as the player's share action opens it (over the main screen) for one track. */
    private static ShareMediaWithActivity shareScreen() {
        final MediaItem track = new MediaItem();
        track.setID("v1");
        track.setTitle("Song A");
        track.setSource(MediaItem.Source.YOUTUBE);
        track.setLength(185);
        final MainActivity_ main = Robolectric.buildActivity(MainActivity_.class,
                MainActivity_.builderFor(RuntimeEnvironment.getApplication()).get()).setup().get();
        ShareMediaWithActivity.start(main, Properties.SongStartedFrom.FROM_FULL_SCREEN_PLAYER, Lists.newArrayList(track));
        return Robolectric.buildActivity(ShareMediaWithActivity_.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }
}
