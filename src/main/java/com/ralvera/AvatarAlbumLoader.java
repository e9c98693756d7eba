/*
 * Exposes an account's avatar album as an observable that is filled from local storage at once and
 * refreshed from the server in the background. loadAlbum returns immediately; the later server
 * reply overwrites both storage and the observable through AvatarAlbumCache.updateItems.
 */
package com.ralvera;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.ralvera.core.connection.WiperApiConnection;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AvatarAlbumLoader {
    final static Logger logger = LoggerFactory.getLogger(AvatarAlbumLoader.class);

    /**
     * Only static use is intended; the constructor throws, so no instance can be made.
     */
    private AvatarAlbumLoader() {
        throw Exceptions.unsupported("STUB!");
    }

    public static ObservableValue2<ImmutableList<FlakeId>> loadAlbum(@NonNull final WiperApiConnection apiConnection,
                                                             @NonNull final AvatarStorage storage,
                                                             @NonNull final AccountId uAccountID,
                                                             final Optional<FlakeId> currentAvatar) {
        // The cache is built and seeded before the request goes out, so the returned observable
        // holds stored data while the request is pending.
        final AvatarAlbumCache cache = new AvatarAlbumCache(storage, uAccountID, currentAvatar);
        logger.debug("Request user album, account id: {}", uAccountID);
        //noinspection unchecked
        Futures.addCallback(
            Futures.transform(
                apiConnection.executeRequest(new SelectUserAlbum.SelectUserAlbumRequest(Optional.of(uAccountID))),
                SelectUserAlbum.getUserAlbum
            ),
            new FutureCallback<ImmutableList<FlakeId>>() {

                @Override
                public final void onSuccess(@Nonnull ImmutableList<FlakeId> album) {
                    logger.debug("User album is received, account id: {}, album items: {}, initial avatar id {}", uAccountID, album, currentAvatar);
                    // Same fallback as the cache constructor: an empty server album with current
                    // avatar X is saved as [X].
                    if (album.isEmpty() && currentAvatar.isPresent()) {
                        cache.updateItems(ImmutableList.of(currentAvatar.get()));
                    } else {
                        cache.updateItems(album);
                    }
                }

                @Override
                public final void onFailure(Throwable t) {
                    // Nothing is written on failure, so the observable keeps the value the cache
                    // was seeded with.
                    logger.error("Unable to get user album (account id: {}) {}", uAccountID, GeneralUtils.describeThrowable(t));
                }
            }
        );
        return cache.album;
    }

}
