/*
 * Builds the playlist components from a client context. One StorageCache and one PlaylistSet are
 * shared by the controller and by UserPlaylists. The constructor also starts syncing with a
 * signature adapter. InboxOutboxListener passes the music items of chat messages into the inbox
 * and outbox playlists. clear detaches that listener from connection, which must be assigned
 * before clear is called.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.ralvera.client.media.MediaItem;
import com.ralvera.core.connection.SyncManager;
import com.ralvera.core.struct.PlaylistType;

import java.util.Collection;

public final class PlaylistService implements Clearable {

    public final StorageCache playlistStoreFactory;
    public final PlaylistController2 playlistManager;
    public final UserPlaylists userPlaylists;
    public final SignatureSyncAdapter syncHandler;
    public final InboxOutboxListener listener = new InboxOutboxListener();
    /**
     * Assigned from outside. clear uses it and then sets it to null, so calling clear before
     * assignment or a second time throws NullPointerException.
     */
    public ChatManager connection;

    public PlaylistService(WiperClientApi clientContext, UserAccountHolder account) {
        playlistStoreFactory = new StorageCache(clientContext.getClientStore());
        // A single instance is passed to both the controller and UserPlaylists, so they see the
        // same playlists.
        PlaylistSet playlistSet = new PlaylistSet(clientContext.getClientStore());
        playlistManager = new PlaylistController2(clientContext, playlistStoreFactory, playlistSet, account);
        userPlaylists = new UserPlaylists(clientContext, playlistStoreFactory, playlistSet);
        YoutubeSignatureStorage signatureStorage = new YoutubeSignatureStorage(clientContext.getClientStore());
        syncHandler = new SignatureSyncAdapter(clientContext, signatureStorage);
        // Syncing begins as soon as the service is built.
        clientContext.getSyncManager().startSyncWithCallback(SyncManager.ResourceType.WiperApi, syncHandler);
    }

    /**
     * Delegates to the controller's addTracks.
     */
    public final void addTracks(PlaylistType type, Collection<MediaItem> mediaItems) {
        playlistManager.addTracks(type, mediaItems);
    }

    /**
     * Gives false for a null item or when no favorite playlist exists. Otherwise it matches by ID:
     * for example, a storage holding IDs a and b gives true for an item with ID b.
     */
    public final boolean isFavorite(MediaItem item) {
        Optional<Playlist> playlist = playlistManager.findPlaylist(PlaylistType.favorite);

        return item != null && playlist.isPresent() &&
                CollectionUtils.contains(CollectionUtils.transform(playlist.get().storage, MediaItem.getID), item.getID());
    }

    @Override
    public final void clear() {
        connection.removeMessageListener(listener);
        connection.messageStatusListeners.remove(listener);
        connection = null;
    }

    final class InboxOutboxListener implements ChatMessageListener, ChatMessageListener2 {
        @Override
        public void onMessageReceived(Chat chat, StoredChatMessage lastMessage) {
            // Only music items of a received message go into the inbox playlist; sent messages
            // feed the outbox.
            playlistManager.addTracks(PlaylistType.inbox,
                    ImmutableList.copyOf(CollectionUtils.filter(lastMessage.getMedia(), MediaItem.isMusic)));
        }

        @Override
        public void onMessageAdded(Chat chat, StoredChatMessage message) {
            // Every added message, including one the user sends, contributes its music items to
            // the outbox.
            playlistManager.addTracks(PlaylistType.outbox,
                    ImmutableList.copyOf(CollectionUtils.filter(message.getMedia(), MediaItem.isMusic)));
        }
    }
}
