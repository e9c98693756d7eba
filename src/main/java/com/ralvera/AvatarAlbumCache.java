/*
 * Keeps one account's avatar album as an observable list seeded from AvatarStorage, and writes
 * every later change to storage before publishing it.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AvatarAlbumCache {
    private final static Logger logger = LoggerFactory.getLogger(AvatarAlbumCache.class);

    private final AvatarStorage storage;
    private final AccountId accountID;
    public final ObservableValue2<ImmutableList<FlakeId>> album;

    public AvatarAlbumCache(@NonNull AvatarStorage storage,
                            @NonNull AccountId uAccountID,
                            Optional<FlakeId> currentAvatar) {
        this.storage = storage;
        this.accountID = uAccountID;

        // A missing row (get returning null) and a stored empty album both end up as an empty list
        // here.
        final ImmutableList<FlakeId> savedAlbum = Optional.fromNullable(this.storage.get(uAccountID))
            .transform(AvatarAlbumEntity.getAlbumItems)
            .or(ImmutableList.<FlakeId>of());

        // The current avatar is used only when nothing is stored: stored [] with current X gives
        // [X], while stored [A, B] wins over any current avatar.
        if (savedAlbum.isEmpty() && currentAvatar.isPresent()) {
            logger.debug("Avatar album cache has been created from current avatar, id {} (account id: {})",
                            currentAvatar,
                            uAccountID);
            this.album = ObservableValue2.of(ImmutableList.of(currentAvatar.get()));
        } else {
            logger.debug("Avatar album cache has been loaded from storage, items: {} (account id: {})",
                            savedAlbum,
                            uAccountID);
            this.album = ObservableValue2.of(savedAlbum);
        }
    }

    public final void updateItems(ImmutableList<FlakeId> items) {
        // Storage is written first, so observers woken by set see a value already handed to
        // storage.
        this.storage.addValue(new AvatarAlbumEntity(this.accountID, items));
        this.album.set(items);
    }
}
