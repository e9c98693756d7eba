/*
 * Builds and binds a small author row for message binders to embed above incoming content: an
 * avatar followed by a bold name, in a horizontal LinearLayout. The constructor builds the views
 * once. bind runs for each message and starts an asynchronous account lookup, and AccountCallback
 * fills in the name and avatar when that lookup completes. The row remembers the message ID it was
 * last bound to, and a callback applies its result only if that ID still matches. Binders reach
 * the row through the package-private container field.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.FutureCallback;
import android.net.Uri;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.images.ImageLoader;
import com.ralvera.android.ui.util.avatars.WiperAvatarView;
import com.ralvera.core.struct.TAccount;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MessageAuthorView {
    private static final Logger LOG = LoggerFactory.getLogger(MessageAuthorView.class);

    /**
     * Root of the row, which binders add to their vertical layouts.
     */
    final ViewGroup container;

    /**
     * Account callbacks are delivered on this shared application executor.
     */
    private static final Executor EXECUTOR = WiperApplication.getInstance().getExecutor();
    private static final DimensionValue horizontalPadding = DimensionValue.of(4, TypedValue.COMPLEX_UNIT_DIP);
    private static final DimensionValue authorPaddingStart = DimensionValue.of(2, TypedValue.COMPLEX_UNIT_DIP);
    private static final DimensionValue authorPaddingTop = DimensionValue.of(1, TypedValue.COMPLEX_UNIT_DIP);
    private static final DimensionValue authorTextSize = DimensionValue.of(12, TypedValue.COMPLEX_UNIT_SP);
    private static final DimensionValue avatarSize = DimensionValue.of(20, TypedValue.COMPLEX_UNIT_DIP);
    private static final ImageLoader IMAGE_LOADER = WiperApplication.getInstance().imageLoader;

    private final TextView authorView;
    private final ImageView avatarView;

    /**
     * The last message ID passed to bind; AccountCallback compares against it to drop stale
     * results.
     */
    private RoomMessageId messageId;
    /**
     * The latest lookup, kept so the next bind can cancel it; absent before the first bind.
     */
    private Optional<ListenableFuture<Optional<TAccount>>> pendingAccount = Optional.absent();

    private final int textColor;

    /**
     * The two values become the row's top and bottom margins; for example, the file binder passes
     * 2dp and -6dp.
     */
    public MessageAuthorView(final Context context, final DimensionValue authorMarginTop, final DimensionValue authorMarginBottom) {
        final Resources resources = context.getResources();

        textColor = resources.getColor(R.color.wiper_dark_grey);

        // Despite the start and end names, these are used below as the top and bottom margins.
        final int marginStartPixels = authorMarginTop.toPixels(context);
        final int marginEndPixels = authorMarginBottom.toPixels(context);

        final LinearLayout author;
        {
            final LinearLayout view = new LinearLayout(context);
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            layoutParams.setMargins(0, marginStartPixels, 0, marginEndPixels);
            view.setLayoutParams(layoutParams);

            {
                final int horizontalPaddingInPixels = horizontalPadding.toPixels(context);
                view.setPadding(horizontalPaddingInPixels, 0, horizontalPaddingInPixels, 0);
            }
            view.setOrientation(LinearLayout.HORIZONTAL);
            author = view;
        }

        final TextView authorTextView;
        {
            final TextView view = new TextView(context);
            view.setId(R.id.author_view);
            // Lets the user select and copy the author name.
            view.setTextIsSelectable(true);

            // The size is set in the DimensionValue's own unit, so the 12sp name scales with the
            // system font size.
            view.setTextSize(authorTextSize.unit, authorTextSize.value);
            // Keeps the view's current typeface family and only adds bold.
            view.setTypeface(view.getTypeface(), Typeface.BOLD);
            view.setTextColor(textColor);

            view.setPadding(authorPaddingStart.toPixels(context), authorPaddingTop.toPixels(context), 0, 0);

            authorTextView = view;
        }
        this.authorView = authorTextView;

        final ImageView imageView;
        {
            final WiperAvatarView view = new WiperAvatarView(context);

            // The avatar is a fixed square, 20dp on each side, converted to pixels for this
            // context.
            final int size = avatarSize.toPixels(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);

            view.setLayoutParams(layoutParams);

            imageView = view;
        }
        this.avatarView = imageView;

        // The order of the addView calls puts the avatar before the name in the horizontal row.
        author.addView(this.avatarView);
        author.addView(authorTextView);

        this.container = author;
    }

    /**
     * Called on every rebind of a recycled view. The previous lookup and image load are cancelled
     * and both views are hidden until the new account arrives, keeping their space, so the row does
     * not grow under a list that has already placed it (e.g. at its end above the composer).
     */
    public final void bind(final WiperClient2 userManager, final AccountId userRef, final RoomMessageId messageId) {
        // asSet yields zero or one future, so this cancels the previous lookup if there is one.
        // Passing false means a computation already running is not interrupted.
        for (ListenableFuture<Optional<TAccount>> pendingAccount : this.pendingAccount.asSet()) {
            pendingAccount.cancel(false);
        }
        // The ID is stored before the new lookup starts, so a late callback from the previous
        // message sees a different ID and does nothing.
        this.messageId = messageId;

        // Stops any avatar load still pending for the previous message from landing in this view.
        IMAGE_LOADER.cancelRequest(this.avatarView);

        ViewUtils.setInvisible(this.avatarView, true);

        ViewUtils.setInvisible(this.authorView, true);
        final ListenableFuture<Optional<TAccount>> futureAccount = userManager.accountManager.findAccount(userRef);
        this.pendingAccount = Optional.of(futureAccount);

        // The callback keeps its own copy of the message ID to compare against the row's current
        // ID.
        Futures.addCallback(futureAccount, new AccountCallback(this, messageId), EXECUTOR);
    }

    static final class AccountCallback implements FutureCallback<Optional<TAccount>> {
        /**
         * Held weakly so a pending lookup does not keep a discarded row and its views alive; a
         * collected row means the result is ignored.
         */
        private final WeakReference<MessageAuthorView> authorRef;
        private final RoomMessageId messageId;

        public AccountCallback(final MessageAuthorView messageAuthorView, final RoomMessageId messageId) {
            this.authorRef = new WeakReference<>(messageAuthorView);
            this.messageId = messageId;
        }

        @Override
        public final void onSuccess(final Optional<TAccount> result) {
            // The loop body runs only for the pair of account and still-referenced row, so an
            // absent account or a collected row leaves everything untouched.
            for (final ImmutablePair<TAccount, MessageAuthorView> viewPair : OptionalUtils.zipOptionals(result, OptionalUtils.fromReference(authorRef)).asSet()) {
                final TAccount account = viewPair.left;
                final MessageAuthorView author = viewPair.right;

                // Example: a row bound to message A is rebound to message B. A's late result then
                // finds B stored here and is dropped.
                if (ObjectHelper.equal(author.messageId, this.messageId)) {
                    final String authorName = AccountNames.displayName(account);

                    author.authorView.setText(authorName);

                    // An empty display name makes the name view gone, so it takes no space, unlike
                    // the invisible state set in bind.
                    ViewUtils.setVisibleOrGone(author.authorView, !TextUtils.isEmpty(authorName));

                    ViewUtils.setVisibleOrGone(author.avatarView, true);

                    final Optional<AddressBookItem> profileOptional = AccountNames.findProfile(account);

                    final Optional<Uri> photoUri = OptionalUtils.flatMapOptional(profileOptional, AddressBookItem.PHOTO_URI_FIELD_GETTER);

                    // The placeholder is built from the display name and handed to the loader with
                    // the optional photo URI and avatar ID.
                    final Drawable placeholder = AvatarDrawableFactory.createAvatar(authorName, author.avatarView);

                    IMAGE_LOADER.load(author.avatarView, photoUri, Optional.fromNullable(account.getAvatarID()), placeholder);
                }
            }
        }

        @Override
        public final void onFailure(final Throwable thrown) {
            // Failures are only logged. This includes the cancellations made by bind, which Guava
            // reports through onFailure.
            LOG.error("Unable to get account for room message with id={}. {}", this.messageId, GeneralUtils.describeThrowable(thrown));
        }
    }
}
