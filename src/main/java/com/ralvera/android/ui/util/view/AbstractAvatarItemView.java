/*
 * Base row view that shows a name beside an avatar image. Callers bind a name, an optional image
 * id and an optional address-book entry. The view keeps the last bound values and restarts image
 * loading only when one of them changes. Each load cancels any pending request on the avatar view,
 * then asks the shared loader for the photo URI or image id, with a placeholder drawn from the
 * name.
 */
package com.ralvera.android.ui.util.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.AddressBookItem;
import com.ralvera.AvatarDrawableFactory;
import com.ralvera.FlakeId;
import com.ralvera.OptionalUtils;
import com.ralvera.StringUtils2;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.images.ImageLoader;

public abstract class AbstractAvatarItemView extends LinearLayout {

	public static final ImageLoader imageLoader = WiperApplication.getInstance().imageLoader;

	private Optional<FlakeId> imageSource = Optional.absent();
	private Optional<Uri> imageUri = Optional.absent();

	private CharSequence name;

	public ImageView avatarView;

	public TextView nameView;

	public AbstractAvatarItemView(Context context) {
		super(context);
	}

	public Drawable getDefaultDrawable() {
		return AvatarDrawableFactory.createAvatar(getName(), this.avatarView);
	}

	public final void bindNameAndImage(CharSequence name, Optional<FlakeId> imageSource) {
		bindNameImageAndOptions(name, imageSource, Optional.<AddressBookItem>absent());
	}

	public final void bindNameImageAndOptions(CharSequence name, Optional<FlakeId> imageSource, Optional<AddressBookItem> addressBookItemOptional) {
		// The photo URI is taken from the address-book entry, if any, through its photo-URI
		// getter.
		Optional<Uri> imageUri = OptionalUtils.flatMapOptional(addressBookItemOptional, AddressBookItem.PHOTO_URI_FIELD_GETTER);

		// Rebinding the same name, image id and photo URI skips updateAvatar, so repeated binds do
		// not cancel and restart a running load.
		if (!StringUtils2.areEqual(this.name, name) ||
			!this.imageSource.equals(imageSource) ||
			!this.imageUri.equals(imageUri)) {

			this.name = name;
			this.imageSource = imageSource;
			this.imageUri = imageUri;

			updateAvatar();
		}
	}

	private void updateAvatar() {
		// Cancelling first keeps a request for an earlier binding from landing in this view after
		// the new one.
		AbstractAvatarItemView.imageLoader.cancelRequest(this.avatarView);
		AbstractAvatarItemView.imageLoader.load(this.avatarView, this.imageUri, this.imageSource, getDefaultDrawable());
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Reloads on every attach, even when the bound values have not changed.
		updateAvatar();
	}

	public CharSequence getName() {
		return this.name;
	}
}
