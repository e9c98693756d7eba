/*
 * Static helpers that resolve a contact's avatar bitmap and expose the application's account
 * avatar providers at 64 px (cached), 256 px and original size. All public getAvatar variants lead
 * to one private method that tries the address book item's URIs and falls back to the given
 * default. Preview requests prefer the preview URI over the full one; other requests prefer the
 * full URI. The chosen URI is rendered by the application's cached bitmap provider. An absent
 * item, no URIs or a failed render give the default, or absent when no default is given.
 */
package com.ralvera.android.utils.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.common.base.Optional;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.addressbook.AddressBookItem;
import com.ralvera.android.app.avatar.AndroidAvatarProvider;
import com.ralvera.android.app.avatar.CachedAvatarProvider;
import com.ralvera.core.type.UAvatarEntityType;
import com.ralvera.core.type.UAvatarSize;
import com.ralvera.utils.CodeStyle;

public final class Avatar {

    private Avatar() {
        CodeStyle.noop();
    }

    /**
     * Only the 64 px provider is the cached kind; the larger sizes use the plain provider.
     */
    public static CachedAvatarProvider getAvatarProvider64() {
        return WiperApplication.getInstance().getCachedAvatarProvider(UAvatarEntityType.account, UAvatarSize.px_64);
    }

    public static AndroidAvatarProvider getAvatarProvider256() {
        return WiperApplication.getInstance().getAvatarProvider(UAvatarEntityType.account, UAvatarSize.px_256);
    }

    public static AndroidAvatarProvider getAvatarProviderOriginal() {
        return WiperApplication.getInstance().getAvatarProvider(UAvatarEntityType.account, UAvatarSize.original);
    }

    public static Optional<Bitmap> getAvatar(Context context, Optional<AddressBookItem> addressBookItem) {
        // Without a default, the result is absent whenever the address book yields no bitmap.
        return getAvatar(context, addressBookItem, Optional.<Bitmap>absent());
    }

    public static Optional<Bitmap> getAvatar(Context context, Optional<AddressBookItem> addressBookItem, Optional<Bitmap> defaultAvatar) {
        return getAvatar(context, addressBookItem, defaultAvatar, false);
    }

    public static Optional<Bitmap> getAvatarPreview(Context context, Optional<AddressBookItem> addressBookItem, Optional<Bitmap> defaultAvatar) {
        return getAvatar(context, addressBookItem, defaultAvatar, true);
    }

    public static Optional<Bitmap> getAvatarPreviewFromDrawable(Context context, Optional<AddressBookItem> addressBookItem,
                                                                Optional<Drawable> defaultAvatar) {
        // A present default must be a BitmapDrawable or the cast throws ClassCastException; a null
        // bitmap inside it becomes absent.
        return defaultAvatar.isPresent() ?
                getAvatar(context, addressBookItem, Optional.fromNullable(((BitmapDrawable)defaultAvatar.get()).getBitmap()), true) :
                getAvatar(context, addressBookItem, Optional.<Bitmap>absent(), true);
    }

    private static Optional<Bitmap> getAvatar(Context context, Optional<AddressBookItem> addressBookItem,
                                              Optional<Bitmap> actualDefaultAvatar, boolean usePreview) {
        // The address book avatar takes priority; the default avatar is used only when the address
        // book lookup yields nothing.
        return getAvatarFromAddressBook(context, addressBookItem, usePreview).or(actualDefaultAvatar);
    }

    private static Optional<Bitmap> getAvatarFromAddressBook(Context context, Optional<AddressBookItem> addressBookItem, boolean usePreview) {
        Optional<Uri> avatarUri = Optional.absent();
        if (addressBookItem.isPresent()) {
            AddressBookItem item = addressBookItem.get();
            // For example, a preview request for an item with only a full-size URI renders that
            // full-size URI.
            avatarUri = usePreview ? item.getAvatarPreviewUri().or(item.getAvatarUri()) :
                    item.getAvatarUri().or(item.getAvatarPreviewUri());
        }
        // An absent URI yields an absent bitmap without calling the provider.
        return getBitmap(context, avatarUri);
    }

    private static Optional<Bitmap> getBitmap(Context context, Optional<Uri> uri) {
        CodeStyle.noop(context);
        // The render result is itself an Optional, so an unrenderable URI still lets the caller's
        // default apply.
        return uri.isPresent() ? WiperApplication.getInstance().getCachedBitmapProvider().render(uri.get()) : Optional.<Bitmap>absent();
    }

}
