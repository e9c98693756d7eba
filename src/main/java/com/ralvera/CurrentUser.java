/*
 * Describes the signed-in user as an observable: profile fields, presence, avatar and album, and
 * operations that change the account and report their outcome through futures. Besides the methods
 * it holds shared Function and Predicate constants that each read one property from a user. These
 * suit Guava-style composition, such as mapping an observed user to a single field.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.ralvera.client.presence.InstancePresence;

import javax.annotation.Nonnull;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.util.concurrent.ListenableFuture;

public interface CurrentUser extends Observable<CurrentUser> {
    Optional<String> getUsername();
    AccountId getId();
    String getName();
    String getEmail();
    String getPhone();
    Optional<FlakeId> getAvatarId();
    InstancePresence getPresence();

    boolean isEmailConfirmed();
    boolean isFirstLogin();
    boolean hasSubscriptionPeriod();

    ListenableFuture<Void> resetPassword();

    Optional<? extends PendingAvatarUpload> getPendingAvatarUpload();

    ObservableValue2<ImmutableList<FlakeId>> getAlbum();

    ListenableFuture<AccountUpdates.UpdateAccountResult> setEmail(String email);
    ListenableFuture<AccountUpdates.UpdateAccountResult> setPhone(String phone);
    ListenableFuture<AccountUpdates.UpdateAccountResult> setUsername(String username);
    ListenableFuture<AccountUpdates.UpdateAccountResult> setBitcoinAddress(String bitcoinAddress);
    ListenableFuture<AccountUpdates.UpdateAccountResult> setName(String name);

    /**
     * Returns a progress-reporting future that resolves to the id of the uploaded avatar.
     */
    ProgressFuture<FlakeId> uploadAvatar(UploadSource source);
    ListenableFuture<Void> deleteAvatar(FlakeId id);
    void setPresence(InstancePresence presence);
    ListenableFuture<Void> setAvatarAsFirstAlbumItem(FlakeId id);

    ListenableFuture<Void> confirmEmail(String pin);
    ListenableFuture<CommandResult> requestEmailCode(final String email);

    /**
     * Reads getId so a stream of users can be mapped to account ids.
     */
    Function<CurrentUser, AccountId> userIdGetter = new Function<CurrentUser, AccountId>() {
        @Override
        public AccountId apply(@Nonnull CurrentUser currentUser) {
            return currentUser.getId();
        }
    };

    /**
     * A null custom status in the current presence becomes absent; getPresence() must not return
     * null here, or this throws NullPointerException.
     */
    Function<CurrentUser, Optional<String>> statusGetter = new Function<CurrentUser, Optional<String>>() {
        @Override
        public    Optional<String> apply(@Nonnull CurrentUser currentUser) {
            return Optional.fromNullable(currentUser.getPresence().customStatus);
        }
    };

    /**
     * Wraps getEmail, which may be null, into an Optional; the phone and name getters below follow
     * the same pattern.
     */
    Function<CurrentUser, Optional<String>> emailGetter = new Function<CurrentUser, Optional<String>>() {
        @Override
        public Optional<String> apply(@Nonnull final CurrentUser user) {
            return Optional.fromNullable(user.getEmail());
        }
    };

    Function<CurrentUser, Optional<String>> phoneGetter = new Function<CurrentUser, Optional<String>>() {
        @Override
        public Optional<String> apply(final @Nonnull CurrentUser user) {
            return Optional.fromNullable(user.getPhone());
        }
    };

    Function<CurrentUser, Optional<String>> nameGetter = new Function<CurrentUser, Optional<String>>() {
        @Override
        public Optional<String> apply(final @Nonnull CurrentUser user) {
            return Optional.fromNullable(user.getName());
        }
    };

    /**
     * getUsername already returns an Optional, so it is passed through without wrapping.
     */
    Function<CurrentUser, Optional<String>> usernameGetter = new Function<CurrentUser, Optional<String>>() {
        @Override
        public Optional<String> apply(final @Nonnull CurrentUser user) {
            return user.getUsername();
        }
    };

    /**
     * Passes getAvatarId straight through for the same reason.
     */
    Function<CurrentUser, Optional<FlakeId>> avatarIdGetter = new Function<CurrentUser, Optional<FlakeId>>() {
        @Override
        public Optional<FlakeId> apply(final @Nonnull CurrentUser user) {
            return user.getAvatarId();
        }
    };

    /**
     * Binds setEmail as a two-argument function taking the user and the new address.
     */
    BinaryFunction<CurrentUser, String, ListenableFuture<AccountUpdates.UpdateAccountResult>> emailSetter = new BinaryFunction<CurrentUser, String, ListenableFuture<AccountUpdates.UpdateAccountResult>>() {
        @Override
        public ListenableFuture<AccountUpdates.UpdateAccountResult> apply2(final CurrentUser user, final String email) {
            return user.setEmail(email);
        }
    };

    /**
     * Matches users who already have a username; CurrentUserImpl.setUsername refuses to change
     * those.
     */
    Predicate<CurrentUser> hasUsername = new Predicate<CurrentUser>() {
        @Override
        public boolean apply(@Nonnull CurrentUser user) {
            return user.getUsername().isPresent();
        }
    };

    /**
     * True when the email is non-empty.
     */
    @SuppressWarnings("ConstantConditions")
    Predicate<CurrentUser> hasEmail = new Predicate<CurrentUser>() {
        @Override
        public boolean apply(@Nonnull CurrentUser input) {
            return StringUtils2.isNotEmpty(input.getEmail());
        }
    };

    /**
     * Exposes isEmailConfirmed as a predicate so it can be combined with hasEmail.
     */
    @SuppressWarnings("ConstantConditions")
    Predicate<CurrentUser> isEmailConfirmedCheck = new Predicate<CurrentUser>() {
        @Override
        public boolean apply(@Nonnull CurrentUser user) {
            return user.isEmailConfirmed();
        }
    };

    /**
     * Carries the source that a tracked avatar upload was started from.
     */
    public interface PendingAvatarUpload {
        UploadSource getUploadedData();
    }
}
