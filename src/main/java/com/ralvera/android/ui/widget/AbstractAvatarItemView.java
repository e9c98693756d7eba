/*
 * Base class for list rows that show an avatar image and a name. The avatar is loaded from a
 * validated avatar ID or from the bound address book item's preview URI, with a blank avatar
 * drawable as the default. It is reloaded when the row is attached to a window and whenever a new
 * avatar ID is set.
 */
package com.ralvera.android.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.addressbook.AddressBookItem;
import com.ralvera.android.app.images.ImageLoader;
import com.ralvera.FlakeId;
import com.ralvera.OptionalUtils;

public abstract class AbstractAvatarItemView extends LinearLayout {
    
    protected static final ImageLoader IMAGE_LOADER = WiperApplication.getInstance().imageLoader;
    
    protected ImageView contactImage;
    protected TextView name;

    protected Optional<AddressBookItem> item = Optional.absent();

    private Optional<FlakeId> wiperAvatarID = Optional.absent();
    
    public AbstractAvatarItemView(Context context) {
        super(context);
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reloading on attach picks up an item bound while the row was detached, because bind only
        // sets the item and does not load.
        updateAvatar();
    }
    
    public void setWiperAvatar(Optional<FlakeId> avatarID) {
        // An invalid ID is stored as absent, so only the item's preview URI, if any, is tried.
        wiperAvatarID = (avatarID.isPresent() && avatarID.get().isValid()) ? avatarID : Optional.<FlakeId> absent();
        updateAvatar();
    }
    
    private void updateAvatar() {
        Optional<Uri> uri = OptionalUtils.flatten(item.transform(AddressBookItem.getAvatarPreviewUri));

        // If no load starts, the default drawable is set directly, so a recycled row never keeps
        // the previous contact's image.
        if (!IMAGE_LOADER.tryLoadIntoTarget(contactImage, uri, wiperAvatarID, getDefaultDrawableID())) {
            contactImage.setImageDrawable(getDefaultDrawable());
        }
    }

    private Drawable getDefaultDrawable() {
        return getResources().getDrawable(getDefaultDrawableID());
    }
    
    /**
     * Subclasses may override this; the same ID serves both as the loader's fallback and as the
     * drawable set when no load starts.
     */
    protected int getDefaultDrawableID() {
        return R.drawable.ic_blank_avatar;
    }

}
