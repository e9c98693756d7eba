/*
 * Implements CurrentUser on top of the session's account holder, presence state and avatar album.
 * Profile reads go straight to the account holder, while each change is sent as a request through
 * the session's API connection. When a reply arrives, its data is written back to the local
 * profile and observers are notified. The shared observer delegate is registered on both the
 * account holder and the presence state, so their changes reach this user's observers too. The
 * album supplier is called on each avatar operation rather than once.
 */
package com.ralvera;

import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.ralvera.client.presence.InstancePresence;
import com.ralvera.core.connection.WiperApiException;
import com.ralvera.core.protocol.request.account.ForgotPassword;
import com.ralvera.core.struct.TAccount;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.utils.observers.Observer;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.AsyncFunction;

@SuppressWarnings("ConstantConditions")
class CurrentUserImpl implements CurrentUser {
    private static final Logger LOG = LoggerFactory.getLogger(CurrentUserImpl.class);

    /**
     * Notifies its observers with this object as the subject; it is also added to the holder and
     * presence state in the constructor.
     */
    private final ObservableDelegate<CurrentUser, Object> observers = new ObservableDelegate<CurrentUser, Object>(this);
    private final WiperClient2 session;

    /**
     * Written by uploadAvatar and by its success callback, which may run on different threads,
     * hence volatile; absent when no upload is tracked.
     */
    private volatile Optional<? extends PendingAvatarUpload> pendingAvatarUpload = Optional.absent();

    private final Supplier<CurrentUserAvatarAlbum> avatarUploader;
    private final UserAccountHolder profile;
    private final PresenceState presenceHolder;

    public CurrentUserImpl(WiperClient2 session, Supplier<CurrentUserAvatarAlbum> avatarUploader) {
        this.session = Checks.notNull(session);
        this.avatarUploader = Checks.notNull(avatarUploader);
        this.profile = Checks.notNull(session.accountManager.accountHolder);
        this.presenceHolder = Checks.notNull(session.presenceManager.presenceState);

        // From here on, changes in the presence state or account holder are forwarded to this
        // user's observers.
        this.presenceHolder.addObserver(observers);
        this.profile.addObserver(observers);
    }

    @Override
    public final boolean hasSubscriptionPeriod() {
        return profile.getSubscriptionPeriodID2().isPresent();
    }

    @Override
    public final String getPhone() {
        return profile.account.getPhone();
    }

    @Override
    public final boolean isFirstLogin() {
        // True when last-login and creation time are equal. If the account is null, both sides are
        // null, so ObjectUtils.equals returns true and a missing account counts as a first login.
        return ObjectUtils.equals(
                OptionalUtils.flatMapOptional(Optional.fromNullable(profile.account), UserAccount.getLastLogin).orNull(),
                OptionalUtils.flatMapOptional(Optional.fromNullable(profile.account), TAccount.getCreated).orNull());
    }

    @Override
    public final AccountId getId() {
        return profile.getOrganization();
    }

    /**
     * Empty input yields no request and Futures.noResult; note this sends an UpdateEmail
     * command.
     */
    @Override
    public final ListenableFuture<AccountUpdates.UpdateAccountResult> setEmail(final String email) {
        if (StringUtils2.isNotEmpty(email)) {
            return sendProfileRequest(AccountUpdates.UpdateEmail.with(email));
        } else {
            return Futures.noResult();
        }
    }

    @Override
    public final ListenableFuture<AccountUpdates.UpdateAccountResult> setPhone(final String phone) {
        // As in setEmail, an empty phone sends nothing and yields Futures.noResult.
        if (StringUtils2.isNotEmpty(phone)) {
            return sendProfileRequest(AccountUpdates.UpdatePhone.with(phone));
        } else {
            return Futures.noResult();
        }
    }

    @Override
    public final ListenableFuture<AccountUpdates.UpdateAccountResult> setUsername(final String username) {
        // The already-has-username check comes first, so a user with a username gets a failed
        // future even for empty input.
        if (profile.account.getUsername().isPresent()) {
            return Futures.failed(new IllegalStateException("Can't set username to the user who already have it"));
        }

        if (StringUtils2.isNotEmpty(username)) {
            return sendProfileRequest(AccountUpdates.UpdateUsername.with(username));
        } else {
            return Futures.noResult();
        }
    }

    @Override
    public final ListenableFuture<AccountUpdates.UpdateAccountResult> setBitcoinAddress(String bitcoinAddress) {
        // There is no emptiness check here or in setName: the value, even null or empty, is always
        // sent as a request.
        return sendProfileRequest(AccountUpdates.UpdateBitcoinAddress.with(bitcoinAddress));
    }

    @Override
    public final ListenableFuture<AccountUpdates.UpdateAccountResult> setName(String name) {
        return sendProfileRequest(AccountUpdates.UpdateName.with(name));
    }

    @Override
    public final ProgressFuture<FlakeId> uploadAvatar(UploadSource uploadSource) {
        final ProgressFuture<FlakeId> result;
        // A null source becomes an immediate failed future rather than a request; it still passes
        // through the pending-state and callback steps below.
        if (uploadSource == null) {
            result = ProgressFutures.immediateFailure(new UnsupportedOperationException("Avatar reset is not supported on server"));
        } else {
            final CurrentUserAvatarAlbum uploader = avatarUploader.get();
            final AvatarRepository uploadService = session.api.getAvatarRepository();
            final Optional<FlakeId> avatarId = getAvatarId();
            CurrentUserAvatarAlbum.logger.debug("Upload avatar (sync is " + (uploader.syncRequired ? "required)." : "not required)."));
            // The album request and the upload are chained through a direct executor, so the
            // upload starts on the thread that completes the album request.
            if (uploader.syncRequired) {
                // the album is fetched first, then the avatar uploaded
                result = ProgressFutures.fromFuture(com.google.common.util.concurrent.Futures.transform(uploader.requestAlbum(avatarId),
                        new Function<Void, ProgressFuture<FlakeId>>() {
                            @Override public ProgressFuture<FlakeId> apply(Void synced) {
                                return uploader.upload(uploadSource, uploadService);
                            }
                        }, com.google.common.util.concurrent.MoreExecutors.directExecutor()));
            } else {
                result = uploader.upload(uploadSource, uploadService);
            }
        }

        // Recorded before the callback is attached, so getPendingAvatarUpload shows the upload
        // from the moment this method returns.
        pendingAvatarUpload = Optional.of(new PendingAvatarUploadImpl(result, uploadSource));

        // Runs on the session's callback executor. On success the new id becomes the profile's
        // avatar, the pending entry is cleared and observers are told; on failure only a log is
        // written and the pending entry stays.
        Futures.addCallback(result, new FutureCallback<FlakeId>() {
            @Override
            public void onSuccess(FlakeId id) {
                profile.setAvatar(id);
                pendingAvatarUpload = Optional.absent();

                observers.notifyObservers();
            }

            @Override
            public void onFailure(Throwable ex) {
                LOG.error("Caught exception on changing avatar", ex);
            }
        }, session.api.getCallbackExecutor());

        return result;
    }

    @Override
    public final ListenableFuture<Void> deleteAvatar(final FlakeId id) {
        final ListenableFuture<Void> result;
        // Only deleting the current avatar needs extra work: once the delete finishes, if the
        // album is now empty the profile's avatar is set to null and observers are notified.
        // Example: album [a] with avatar a, deleteAvatar(a) leaves [] and clears the avatar; album
        // [a, b] keeps avatar a.
        if (getAvatarId().isPresent() && ObjectUtils.equals(getAvatarId().get(), id)) {
            result = Futures.transformOn(avatarUploader.get().deleteItem(id), new Function<Void, Void>() {
                @Override
                public Void apply(Void input) {
                    final boolean emptyAlbum = getAlbum().get().isEmpty();

                    if (emptyAlbum) {
                        profile.setAvatar(null);
                        observers.notifyObservers();
                    }

                    return GeneralUtils.nullVoid;
                }
            }, session.api.getCallbackExecutor());
        } else {
            // Any other id is simply deleted from the album.
            result = avatarUploader.get().deleteItem(id);
        }

        return result;
    }

    @Override
    public final void setPresence(InstancePresence presence) {
        presenceHolder.applyPresence(presence);
    }

    @Override
    public boolean addObserver(Observer<? super CurrentUser> observer) {
        return observers.addObserver(observer);
    }

    @Override
    public final ListenableFuture<Void> setAvatarAsFirstAlbumItem(FlakeId id) {
        // setPrimary runs first; only after it succeeds does AlbumPositionTask move the item to
        // position zero and call setPrimary again.
        return Futures.transformAsync(avatarUploader.get().setPrimary(id), new AlbumPositionTask(id));
    }

    @Override
    public final ListenableFuture<Void> confirmEmail(final String pin) {
        final ListenableFuture<Void> result;

        // Without a stored email no request is sent, and the future fails at once with a
        // WiperApiException.
        if (StringUtils2.isEmpty(profile.getEmail())) {
            LOG.error("Trying to confirm a email with pin code for a user with no email stored! {}", profile);
            result = Futures.failed(new WiperApiException("No email entered", new ApiError(125)));
        } else {
            final AccountCommands.ConfirmEmailRequest request = new AccountCommands.ConfirmEmailRequest(profile.getEmail(), pin);
            result = Futures.transform(session.api.getWiperApiConnection().executeRequest(request), new Function<AccountCommands.ConfirmEmailResult, Void>() {
                @Override public Void apply(final AccountCommands.ConfirmEmailResult input) {
                    // The confirmed flag follows the server's success value, so an unsuccessful
                    // result sets it to false rather than failing the future.
                    profile.account.setEmailConfirmed(input.isSuccess());

                    notifyObservers();

                    return GeneralUtils.nullVoid;
                }
            });
        }

        return result;
    }

    @Override
    public final ListenableFuture<CommandResult> requestEmailCode(final String email) {
        // Sends the given address, not the stored one, and changes no local state.
        return session.api.getWiperApiConnection().executeRequest(new EmailConfirmationRequests.RequestEmailConfirmationRequest(email));
    }

    @Override
    public final ListenableFuture<Void> resetPassword() {
        final String email = profile.getEmail();

        final ListenableFuture<Void> result;
        // Same guard as confirmEmail: an empty stored email fails without a request.
        if (StringUtils2.isEmpty(email)) {
            LOG.error("Trying to reset a password for a user with no email stored! {}", profile);
            result = Futures.failed(new WiperApiException("No email entered", new ApiError(112)));
        } else {
            // The request's reply is discarded; the future only signals completion or failure.
            result = Futures.transform(session.api.getWiperApiConnection().executeRequest(ForgotPassword.reset(email)),
                    Functions.constant(GeneralUtils.nullVoid));
        }

        return result;
    }

    @Override
    public final boolean isEmailConfirmed() {
        // A null account counts as confirmed: absent maps to true through or(true).
        final Optional<UserAccount> present = Optional.fromNullable(profile.account);
        return present.transform(UserAccount.isEmailConfirmed).or(true);
    }

    @Override
    public final Optional<FlakeId> getAvatarId() {
        return Optional.fromNullable(profile.account.getAvatarID());
    }

    @Override
    public final Optional<? extends PendingAvatarUpload> getPendingAvatarUpload() {
        return pendingAvatarUpload;
    }

    @Override
    public final  Optional<String> getUsername() {
        return profile.account.getUsername();
    }

    @Override
    public final String getEmail() {
        return profile.getEmail();
    }

    @Override
    public final String getName() {
        return profile.account.getName();
    }

    @Override
    public final InstancePresence getPresence() {
        return presenceHolder.getPresence();
    }

    @Override
    public ObservableValue2<ImmutableList<FlakeId>> getAlbum() {
        final CurrentUserAvatarAlbum albumPager = avatarUploader.get();
        final Optional<FlakeId> avatarId = getAvatarId();
        final ObservableValue2<ImmutableList<FlakeId>> album = albumPager.album.album;
        CurrentUserAvatarAlbum.logger.debug("Request user album (sync is " + (albumPager.syncRequired ? "required)." : "not required).")
                + " Cached album: {}, avatar id: {}", album.get(), avatarId);
        // The cached album is returned right away; when sync is needed, the album request is
        // started without waiting for it, and its future is ignored.
        if (albumPager.syncRequired) {
            albumPager.requestAlbum(avatarId);
        }
        return album;
    }

    /**
     * Holds the item id between setPrimary and the follow-up repositioning, since the async
     * function only receives setPrimary's Void result.
     */
    final class AlbumPositionTask implements AsyncFunction<Void, Void> {
        private final FlakeId avatarId;

        public AlbumPositionTask(FlakeId id) {
            this.avatarId = id;
        }

        @Override public final ListenableFuture<Void> apply(final Void result) {
            final CurrentUserAvatarAlbum album = avatarUploader.get();
            final FlakeId id = avatarId;
            CurrentUserAvatarAlbum.logger.debug("Set user album item to zero pos, item: {}", id);
            // move the item to position 0 (on the server, then in the cached album), then make it
            // the primary avatar
            return Futures.transformAsync(album.connection.executeRequest(CommandBackedRequest.of(new SetItemPositionCommand(id, 0L))),
                    new AsyncFunction<Object, Void>() {
                        @Override public ListenableFuture<Void> apply(Object moved) {
                            album.zeroPosition.apply2(album.album.album.get(), id);
                            return album.setPrimary(id);
                        }
                    });
        }
    }

    @Override
    public void notifyObservers() {
        observers.notifyObservers();
    }

    @Override
    public boolean removeObserver(Observer<? super CurrentUser> observer) {
        return observers.removeObserver(observer);
    }

    private ListenableFuture<AccountUpdates.UpdateAccountResult> sendProfileRequest(AccountUpdates.UpdateCommand.UpdateData updateData) {
        // Every profile update goes through here: the request carries the id from getOrganization
        // plus the update data.
        final ListenableFuture<AccountUpdates.UpdateAccountResult> future = session.api.getWiperApiConnection()
                .executeRequest(new AccountUpdates.UpdateRequest(profile.getOrganization(), updateData));

        return Futures.transformOn(future, new Function<AccountUpdates.UpdateAccountResult, AccountUpdates.UpdateAccountResult>() {
            // Runs on the callback executor: the returned account is merged into the local profile
            // and observers are notified before the unchanged result reaches the caller.
            @Override public AccountUpdates.UpdateAccountResult apply(final AccountUpdates.UpdateAccountResult result) {
                profile.account.mergeUpdate(result.getAccount());

                notifyObservers();
                return result;
            }
        }, session.api.getCallbackExecutor());
    }

    /**
     * Lombok generates equals, hashCode and toString over both fields.
     */
    @EqualsAndHashCode
    @ToString
    static final class PendingAvatarUploadImpl implements PendingAvatarUpload {
        private final ProgressFuture<FlakeId> future;
        private final UploadSource uploadedData;

        PendingAvatarUploadImpl(ProgressFuture<FlakeId> future, UploadSource uploadedData) {
            this.future = future;
            this.uploadedData = uploadedData;
        }

        @Override
        public final UploadSource getUploadedData() {
            return uploadedData;
        }
    }
}
