/*
 * Keeps a Facebook friends list for the address book: it fetches friends through two Graph API
 * requests, stores them, republishes them to observers as address book items, and can send app
 * invites to friends not yet invited. The session-based sync merges both responses into one set
 * and saves it; if no storage exists yet, the set waits in friendsToSave until initFacebookStorage
 * supplies one. The no-argument sync reads stored friends back, optionally starts inviting, and
 * maps them to items. Invites open a session and send chunks from a background task, and each
 * confirmed chunk is marked invited in storage. Sync progress is reported through the shared
 * SyncableSupport.
 */
package com.ralvera.android.app.addressbook.impl;

import com.ralvera.Timestamp;
import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.addressbook.AddressBookItem;
import com.ralvera.android.app.addressbook.ContactSource;
import com.ralvera.android.app.addressbook.FacebookItem;
import com.ralvera.android.ui.MainActivity;
import com.facebook.widget.WebDialog;
import com.ralvera.android.utils.facebook.FacebookUtils;
import com.ralvera.client.account.AccountStorage;
import com.ralvera.client.cache.Cache;
import com.ralvera.client.facebook.FacebookFriend;
import com.ralvera.client.facebook.FacebookStorage;
import com.ralvera.core.SyncState;
import com.ralvera.core.Syncable;
import com.ralvera.core.SyncableSupport;
import com.ralvera.utils.CodeStyle;
import com.ralvera.utils.observers.ObservableSupport;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FacebookContactsSource extends ObservableSupport<List<AddressBookItem>> implements ContactSource<AddressBookItem>, Syncable {
    private static final Logger log = LoggerFactory.getLogger(FacebookContactsSource.class);

    /**
     * Holds the sync state and its listeners; the public Syncable methods at the end only delegate
     * here.
     */
    private final SyncableSupport syncableSupport = new SyncableSupport();

    /**
     * Shared by every fetch round; save sets its timestamp just before conversion, so all friends
     * converted in one save carry the same creation time.
     */
    private final GraphUserConverter graphUserConverter = new GraphUserConverter();
    private final FacebookFriendConverter facebookFriendConverter = new FacebookFriendConverter();
    private final FriendsListToAddressBookConverter friendsListToAddressBookConverter = new FriendsListToAddressBookConverter();

    private final FindFacebookItemByID findFacebookItemByID = new FindFacebookItemByID();

    /**
     * Absent until initFacebookStorage runs and again after logout; storage-reading code either
     * checks it or relies on it being present.
     */
    private Optional<FacebookStorage> facebookStorage = Optional.absent();
    /**
     * Friends fetched while no storage existed, waiting for initFacebookStorage to write them.
     */
    private Optional<Set<FacebookFriend>> friendsToSave = Optional.absent();

    /**
     * Writes any pending friends from an earlier fetch into the new storage, then marks the source
     * Synchronized, because save leaves the state at Synchronizing when it cannot store.
     */
    public void initFacebookStorage(Cache cache, AccountStorage accountStorage) {
        FacebookItem.setAccountStorage(Optional.fromNullable(accountStorage));
        facebookStorage = Optional.of(new FacebookStorage(cache));
        if (friendsToSave.isPresent()) {
            log.info("going to save {} facebook friends", friendsToSave.get().size());
            facebookStorage.get().put(friendsToSave.get());
            friendsToSave = Optional.absent();
            syncableSupport.setSyncState(SyncState.Synchronized);
        }
    }

    /**
     * Drops the storage and any pending friends, so later syncs find no storage and markAsWiper
     * does nothing.
     */
    public void onWiperClientLoggedOut() {
        facebookStorage = Optional.absent();
        friendsToSave = Optional.absent();
    }

    @Override
    public void notifyObservers() {
        CodeStyle.stub();
    }

    @Override
    public ListenableFuture<List<AddressBookItem>> sync() {
        final ListenableFuture<List<AddressBookItem>> future;
        // With storage, the result comes from stored friends; without it, observers get an empty
        // list and the future is already done.
        if (facebookStorage.isPresent()) {
            log.debug("going to read previously stored facebook friends");
            ListenableFuture<List<FacebookFriend>> restoreFuture = facebookStorage.get().restoreAll();

            if (WiperApplication.getInstance().getSettings().isFacebookInvite()) {
                log.debug("Facebook invite: Settings set as ON. Try to send invite");
                // Uses the same restore future as the transform below, so the invite pass and the
                // item mapping both start from one read.
                sendInviteTo(restoreFuture);
            } else {
                log.debug("Facebook invite: Settings set as OFF. Invite will not be sent");
            }

            future = Futures.transform(restoreFuture, friendsListToAddressBookConverter);
        } else {
            log.warn("tried to sync facebook storage while there is no storage provided");
            List<AddressBookItem> list = Lists.newArrayList();
            notifyObservers(list);
            future = Futures.immediateFuture(list);
        }
        return future;
    }

    /**
     * Fires two friend requests, one per API version, that share one callback; the state moves to
     * Synchronized only once save stores both results, or here straight away when the session is
     * null or closed.
     */
    public void sync(Session session) {
        log.debug("Fetching facebook friends started...");
        syncableSupport.setSyncState(SyncState.Synchronizing);
        if (session != null && !session.isClosed()) {
            // A fresh callback per call keeps the response count and the collected lists separate
            // for each fetch round.
            final FriendsCallback friendsCallback = new FriendsCallback();
            FacebookUtils.requestFriends(session, "v1.0", friendsCallback);
            FacebookUtils.requestFriends(session, "v2.1", friendsCallback);
        } else {
            log.debug("Fetching facebook friends failed! Session is invalid");
            syncableSupport.setSyncState(SyncState.Synchronized);
        }
    }

    public void sendInvite() {
        if(facebookStorage.isPresent()) {
            sendInviteTo(facebookStorage.get().restoreAll());
        } else {
            log.warn("tried to sync facebook storage while there is no storage provided");
        }
    }

    /**
     * Invites start only if the restore succeeds; a failure is logged and nothing else happens.
     */
    private void sendInviteTo(ListenableFuture<List<FacebookFriend>> restoreFuture) {
        Futures.addCallback(restoreFuture, new FutureCallback<List<FacebookFriend>>() {
            @Override
            public void onSuccess(List<FacebookFriend> result) {
                inviteFriends(result);
            }
            @Override
            public void onFailure(Throwable t) {
                log.debug("failure on restoring facebook friends {}", t);
            }
        });
    }

    private void inviteFriends(List<FacebookFriend> facebookFriends) {
        log.debug("Facebook invite: check session before invite");
        // Copies into a new list because inviteChunk removes sent friends from it as it goes.
        List<FacebookFriend> inviteList = Lists.newArrayList(Iterables.filter(facebookFriends, FacebookFriend.isUserNotInvited));
        // Skips only when friends exist and every one of them is already invited; any other case
        // opens a session and leaves the sending to LoginStatusCallback.
        if (inviteList.isEmpty() && !facebookFriends.isEmpty()) {
            log.debug("Facebook invite: all of your friends already in Wiper. New invites will not send.");
        } else {
            FacebookUtils.openActiveSession((Activity) MainActivity.getInstance().get(), new LoginStatusCallback(inviteList));
        }
    }

    /**
     * Runs on the background executor because it sleeps between batches. Each pass takes at most
     * 49 friends, removes them from the list and sends one invite dialog; for example 120 friends
     * go out as 49, 49 and 22, with a ten-second pause after each send. An interrupt ends the
     * loop, and the friends still in the list are not sent.
     */
    private void inviteChunk(final Session session, final List<FacebookFriend> inviteList) {
        WiperApplication.getInstance().getBackgroundTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!inviteList.isEmpty()) {
                        final Collection<FacebookFriend> part = FluentIterable.from(inviteList).limit(49).toList();
                        inviteList.removeAll(part);
                        FacebookUtils.sendInvite(session, part, new InviteListener(part));
                        Thread.sleep(1000 * 10);
                    }
                } catch (InterruptedException e) {
                    log.error("Facebook friends invite failed {}", e);
                }
            }
        });
    }

    /**
     * Lists.transform gives a lazy view, so each read of an element builds a new FacebookItem.
     */
    private List<AddressBookItem> toAddressBookItemList(List<FacebookFriend> facebookFriendList) {
        return Lists.transform(facebookFriendList, facebookFriendConverter);
    }

    private void save(List<GraphUser> allFriends, List<GraphUser> appFriends) {
        // Set before friendsToSave runs, since the lazy views there convert GraphUsers only while
        // they are being iterated.
        graphUserConverter.setCreateTime(Timestamp.now());
        Set<FacebookFriend> facebookFriends = friendsToSave(allFriends, appFriends);
        if (facebookStorage.isPresent()) {
            log.warn("going to save {} facebook friends", facebookFriends.size());
            facebookStorage.get().put(facebookFriends);
            syncableSupport.setSyncState(SyncState.Synchronized);
        } else {
            // Storage is missing, so the set waits for initFacebookStorage and the state stays
            // Synchronizing; observers below are still told about the friends.
            friendsToSave = Optional.of(facebookFriends);
        }
        notifyObservers(toAddressBookItemList(Lists.newArrayList(facebookFriends)));
    }

    /**
     * App friends go into the set first, marked invited. HashSet.addAll does not replace an
     * element already there, so when an app friend and a friend from the full list compare equal,
     * the invited copy is the one kept.
     */
    private Set<FacebookFriend> friendsToSave(final List<GraphUser> allFriends, final List<GraphUser> appFriends) {
        Set<FacebookFriend> resultSet = Sets.newHashSet();
        List<FacebookFriend> facebookFriendList = Lists.transform(allFriends, graphUserConverter);
        List<FacebookFriend> appFriendList = Lists.transform(appFriends , graphUserConverter);
        for (FacebookFriend noInviteFriend: appFriendList) {
            noInviteFriend.setInvited(true);
            resultSet.add(noInviteFriend);
        }
        resultSet.addAll(facebookFriendList);

        return resultSet;
    }

    /**
     * Maps each social ID to its stored friend, marks them in storage, then sends observers the
     * full stored list; without storage the call does nothing.
     */
    public void markAsWiper(Iterable<String> socialIDs) {
        if (facebookStorage.isPresent()) {
            facebookStorage.get().markAsWiperUser(Iterables.transform(socialIDs, findFacebookItemByID));
            final List<AddressBookItem> facebookItems = toAddressBookItemList(facebookStorage.get().getAll());
            notifyObservers(facebookItems);
        }
    }

    @Override
    public void addSyncStateListener(SyncState.Listener listener) {
        syncableSupport.addSyncStateListener(listener);
    }

    @Override
    public SyncState getSyncState() {
        return syncableSupport.getSyncState();
    }

    @Override
    public void removeSyncStateListener(SyncState.Listener listener) {
        syncableSupport.removeSyncStateListener(listener);
    }

    public void setSyncState(SyncState syncState) {
        syncableSupport.setSyncState(syncState);
    }

    /**
     * Collects the users from both requests of one sync(Session) round and saves once the second
     * response has arrived.
     */
    private class FriendsCallback implements Request.GraphUserListCallback {
        private boolean firstResponse;
        private final List<GraphUser> allFriends = Lists.newArrayList();
        private final List<GraphUser> appFriends = Lists.newArrayList();

        @Override
        public void onCompleted(List<GraphUser> users, Response response) {
            // The request version decides the list: v1.0 results go to allFriends, every other
            // version to appFriends.
            if (users != null && response.getError() == null) {
                String apiLevel = response.getRequest().getVersion();
                log.debug("Fetching facebook friends done! API level {}. Fetched {} items", apiLevel, users.size());
                if (StringUtils.equals(apiLevel, "v1.0")) {
                    allFriends.addAll(users);
                } else {
                    appFriends.addAll(users);
                }
            } else {
                final String s = response.getError() == null ? "" : response.getError().toString();
                log.error("Fetching facebook friends failed! {}", s);
            }
            // Runs on failure too, so a failed request still counts as a response and save runs
            // with whatever the other request returned.
            notifyObserversIfReady();
        }

        /**
         * The first call only sets the flag and the second one saves; synchronized keeps two
         * callbacks that run at once from both seeing the flag as false.
         */
        private synchronized void notifyObserversIfReady() {
            //in onComplete we get info only about one request
            if (firstResponse) {
                save(allFriends, appFriends);
            } else {
                firstResponse = true;
            }
        }
    }

    private class FacebookFriendConverter implements Function<FacebookFriend, AddressBookItem> {
        @Override
        public AddressBookItem apply(FacebookFriend input) {
            return new FacebookItem(input);
        }
    }

    private class GraphUserConverter implements Function<GraphUser, FacebookFriend> {
        private Timestamp createTime = Timestamp.now();

        @Override
        public FacebookFriend apply(GraphUser input) {
            return new FacebookFriend(input.getId(), input.getName(), createTime);
        }

        public void setCreateTime(Timestamp createTime) {
            this.createTime = createTime;
        }
    }

    private class FindFacebookItemByID implements Function<String, FacebookFriend> {
        @Override
        public FacebookFriend apply(String input) {
            // Reads storage without checking it; markAsWiper, the only caller shown, checks first.
            return facebookStorage.get().get(input);
        }
    }

    /**
     * Ignores its input and reads every friend from storage instead, which needs the storage to
     * still be present when the restore future finishes. It also pushes the result to observers
     * before returning it.
     */
    private class FriendsListToAddressBookConverter implements Function<List<FacebookFriend>, List<AddressBookItem>> {
        @Override
        public List<AddressBookItem> apply(List<FacebookFriend> input) {
            final List<AddressBookItem> facebookItems = toAddressBookItemList(facebookStorage.get().getAll());
            notifyObservers(facebookItems);
            return facebookItems;
        }
    }

    /**
     * Holds the chunk sent in one dialog so a successful completion can mark exactly those friends
     * invited in storage.
     */
    private class InviteListener implements WebDialog.OnCompleteListener {
        private final Collection<FacebookFriend> invitedFriends;

        public InviteListener(final Collection<FacebookFriend> invitedFriends) {
            this.invitedFriends = invitedFriends;
        }

        @Override
        public void onComplete(Bundle values, FacebookException error) {
            if (error == null) {
                log.debug("Facebook invite status response: OK");
                // Storage may have gone by the time the dialog completes, for example after
                // logout, so the update is skipped in that case.
                if (facebookStorage.isPresent() && invitedFriends != null) {
                    facebookStorage.get().setInvited(invitedFriends);
                }
            } else {
                log.debug("Facebook invite status response: FAIL {}", error.toString());
            }
        }
    }

    /**
     * Waits for the session that inviteFriends opened to become open, then starts sending the
     * list.
     */
    private class LoginStatusCallback implements Session.StatusCallback {
        private final List<FacebookFriend> inviteList;

        public LoginStatusCallback(List<FacebookFriend> inviteList) {
            this.inviteList = inviteList;
        }

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            log.debug("Facebook invite: session state is {}", session.getState());
            if (session.isOpened()) {
                // Unregisters itself first so later state changes on the same session do not start
                // the batches again.
                session.removeCallback(this);
                inviteChunk(session, inviteList);
            }
        }
    }
}
