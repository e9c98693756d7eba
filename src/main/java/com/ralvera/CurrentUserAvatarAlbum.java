/*
 * Keeps the current user's avatar album in step between the server and the local AvatarAlbumCache.
 * Copy, set-primary and delete commands go through the connection and uploads through an
 * AvatarRepository; each success handler rebuilds the list and stores it with album.updateItems.
 * currentAvatar is shared mutable state: select copies it once into an empty server album and then
 * clears it, and deleting that id clears it too. syncRequired starts true when storage has no row
 * for the account and is cleared by every select.
 */
package com.ralvera;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.ralvera.core.connection.WiperApiConnection;

import lombok.NonNull;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CurrentUserAvatarAlbum {

    public static final Logger logger = LoggerFactory.getLogger(CurrentUserAvatarAlbum.class);
    public final WiperApiConnection connection;
    public final AvatarAlbumCache album;
    private Optional<FlakeId> currentAvatar = Optional.absent();
    public boolean syncRequired;
    private final UploadListener uploadListener = new UploadListener();
    public final ZeroPositionCallback zeroPosition = new ZeroPositionCallback();
    private final ReorderCallback reorder = new ReorderCallback();
    private final SelectAlbumCallback selectAlbum = new SelectAlbumCallback();
    public final AvatarChooser chooser = new AvatarChooser();

    public CurrentUserAvatarAlbum(@NonNull WiperApiConnection apiConnection,
                                  @NonNull AvatarStorage storage,
                                  @NonNull AccountId uAccountID,
                                  Optional<FlakeId> currentAvatar) {
        this.connection = apiConnection;
        this.currentAvatar = currentAvatar;
        // Checked before the cache is built; the cache constructor only reads storage, so this
        // reflects earlier saved state alone.
        this.syncRequired = storage.get(uAccountID) == null;
        this.album = new AvatarAlbumCache(storage, uAccountID, currentAvatar);
        logger.debug("CurrentUserAvatarAlbum has been instantiated. Sync is " + (syncRequired ? "required" : "not required")
                            + " (account id: {})", uAccountID);
    }

    final class DeleteItemCallback implements AsyncFunction<CommandResult, Void> {

        private final FlakeId item;

        public DeleteItemCallback(FlakeId item) {
            this.item = item;
        }

        @Override
        public final ListenableFuture<Void> apply(CommandResult input) {
            logger.debug("User album items is deleted, item: {}", item);
            // Clearing it means a later select will not try to copy the deleted id into the album.
            if (currentAvatar.isPresent() && ObjectUtils.equals(currentAvatar.get(), item)) {
                currentAvatar = Optional.absent();
            }
            final ImmutableList<FlakeId> actualItems = album.album.get();
            // Removes every copy of the id; [a, b, c] minus a gives [b, c] and then b is set as
            // primary, while an empty result skips setPrimary.
            final ImmutableList<FlakeId> updatedAlbum =
                ImmutableList.<FlakeId>builder()
                    .addAll(CollectionUtils.filter(actualItems, Predicates.not(Predicates.equalTo(item))))
                    .build();
            album.updateItems(updatedAlbum);
            return updatedAlbum.isEmpty() ?
                    Futures.immediateFuture(GeneralUtils.nullVoid) :
                    setPrimary(updatedAlbum.get(0));
        }
    }

    final class AvatarChooser implements BinaryFunction<UploadSource, AvatarRepository, ListenableFuture<FlakeId>> {

        @Override
        public final ListenableFuture<FlakeId> apply2(UploadSource uploadSource, AvatarRepository avatarRepository) {
            // Lets callers treat upload as a two-argument function; the ProgressFuture is handed
            // back as a plain ListenableFuture.
            return upload(uploadSource, avatarRepository);
        }
    }

    final class SelectAlbumCallback implements BinaryFunction<ImmutableList<FlakeId>, Optional<FlakeId>, Void> {

        @Override
        public final Void apply2(ImmutableList<FlakeId> receivedAlbum, Optional<FlakeId> initialAvatarID) {
            // The future from select is not awaited, so apply2 returns once the copy request, if
            // any, has started.
            select(receivedAlbum, initialAvatarID);
            return GeneralUtils.nullVoid;
        }

        private ListenableFuture<Void> select(ImmutableList<FlakeId> receivedAlbum, final Optional<FlakeId> initialAvatarID) {
            logger.debug("Select user album result: {}, initial avatar id: {}", receivedAlbum, initialAvatarID);
            // Cleared on every received album, whichever branch below runs.
            syncRequired = false;
            // Trace for an empty server album with current X: copy X, clear currentAvatar, request
            // again; a still-empty reply then skips this branch, so the copy runs at most once for
            // this instance.
            if (receivedAlbum.isEmpty() && currentAvatar.isPresent()) {
                final FlakeId id = currentAvatar.get();
                logger.debug("Copy avatar to user album, item: {}", id);
                //noinspection unchecked
                return Futures.transformAsync(
                    connection.executeRequest(CommandBackedRequest.of(new CopyAvatarCommand(id))),
                    new AsyncFunction<CommandResult, Void>() {

                        @Override
                        public final ListenableFuture<Void> apply(CommandResult input) {
                            currentAvatar = Optional.absent();
                            // the copy is a new album item with an id of its own: read the album again
                            return requestAlbum(initialAvatarID);
                        }
                    }
                );
            } else if (receivedAlbum.isEmpty() && initialAvatarID.isPresent()) {
                album.updateItems(ImmutableList.of(initialAvatarID.get()));
            } else {
                album.updateItems(receivedAlbum);
            }
            return Futures.immediateFuture(GeneralUtils.nullVoid);
        }
    }

    final class UploadListener implements FutureCallback<FlakeId> {

        @Override
        public void onSuccess(FlakeId result) {
            logger.debug("Avatar is uploaded, id: {}", result);
            // New uploads go to the front, so [a, b] plus upload c gives [c, a, b]; the primary
            // avatar is not changed here.
            final ImmutableList<FlakeId> updatedAlbum =
                ImmutableList.<FlakeId>builder()
                    .add(result)
                    .addAll(album.album.get())
                    .build();
            album.updateItems(updatedAlbum);
        }

        @Override
        public void onFailure(Throwable t) {
            logger.error("Caught exception on uploading avatar {}", GeneralUtils.describeThrowable(t));
        }
    }

    final class ZeroPositionCallback implements BinaryFunction<ImmutableList<FlakeId>, FlakeId, Void> {

        @Override
        public final Void apply2(ImmutableList<FlakeId> stub, FlakeId item) {
            logger.debug("User album item is set to zero pos, item: {}", item);
            final ImmutableList<FlakeId> oldAlbum = album.album.get();
            //чтобы не дублировать лишний раз в списке, если новый итем исключается из него
            final ImmutableList<FlakeId> updatedAlbum =
                ImmutableList.<FlakeId>builder()
                    .add(item)
                    .addAll(CollectionUtils.filter(oldAlbum, Predicates.not(Predicates.equalTo(item))))
                    .build();
            album.updateItems(updatedAlbum);
            return GeneralUtils.nullVoid;
        }
    }

    final class ReorderCallback implements BinaryFunction<Optional<FlakeId>, ImmutableList<FlakeId>, Void> {

        @Override
        public final Void apply2(Optional<FlakeId> stub, ImmutableList<FlakeId> reorderedItems) {
            logger.debug("User album items is reordered: {}", reorderedItems);
            // The list is stored as given, with no check that it holds the same items as before.
            album.updateItems(reorderedItems);
            return GeneralUtils.nullVoid;
        }
    }

    public final ProgressFuture<FlakeId> upload(UploadSource avatar, AvatarRepository repository) {
        final ProgressFuture<FlakeId> progress = repository.uploadUserAvatar(avatar);
        // The album changes only on success; the caller gets the same future to follow progress.
        Futures.addCallback(progress, uploadListener);
        return progress;
    }

    public final ListenableFuture<Void> requestAlbum(final Optional<FlakeId> initialItem) {
        logger.debug("request user album from server, avatar id: {}", initialItem);
        return Futures.transformAsync(
            Futures.transform(
                connection.executeRequest(new SelectUserAlbum.SelectUserAlbumRequest(Optional.<AccountId>absent())),
                SelectUserAlbum.getUserAlbum
                ),
            new AsyncFunction<ImmutableList<FlakeId>, Void>() {

                @Override
                public final ListenableFuture<Void> apply(ImmutableList<FlakeId> receivedAlbum) {
                    return selectAlbum.select(receivedAlbum, initialItem);
                }
            }
        );
    }

    public final ListenableFuture<Void> setPrimary(FlakeId id) {
        logger.debug("Set as primary avatar, item: {}", id);
        final SetAvatarCommand command = new SetAvatarCommand(id);
        // The command result is dropped; callers learn only completion or failure.
        return Futures.transform(connection.executeRequest(CommandBackedRequest.of(command)), Functions.constant(GeneralUtils.nullVoid));
    }

    public final ListenableFuture<Void> deleteItem(FlakeId id) {
        logger.debug("Delete user album item {}", id);
        //noinspection unchecked
        return Futures.transformAsync(
            connection.executeRequest(CommandBackedRequest.of(new DeleteItemCommand(id))),
            new DeleteItemCallback(id)
        );
    }
}
