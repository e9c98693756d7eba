/*
 * Header view that shows a contact's avatar twice: as an original-size image and as a wide header
 * bitmap scaled to the screen. The avatar comes from a validated avatar ID or from the address
 * book item's avatar URI, and a pull-to-refresh spinner is shown while it loads. Subclasses supply
 * the views, initWiperAvatar and the header height divisor. Loads that finish in the shared target
 * redraw both images and stop the spinner.
 */
package com.ralvera.android.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.addressbook.AddressBookItem;
import com.ralvera.android.app.images.ImageLoader;
import com.ralvera.android.utils.Android;
import com.ralvera.android.utils.images.BitmapAvatarHeaderBuilder;
import com.ralvera.client.CurrentUser;
import com.ralvera.core.connection.UploadData;
import com.ralvera.utils.concurrent.ProgressListenableFuture;
import com.ralvera.FlakeId;
import com.ralvera.OptionalUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public abstract class AbstractAvatarHeaderView extends FrameLayout {

    private static final Logger log = LoggerFactory.getLogger(AbstractAvatarHeaderView.class);
    
    /**
     * The loader is read from the application instance when the class is first loaded, so the
     * application must already exist by then.
     */
    protected static final ImageLoader IMAGE_LOADER = WiperApplication.getInstance().imageLoader;

    protected ImageView opponentImageView;
    protected TextView opponentNameView;
    protected TextView statusView;
    protected ImageView opponentAvatarView;

    /**
     * Kept in a field so the same target instance serves every avatar load, whether from an ID, a
     * URI or an uploaded file.
     */
    private final Target avatarTarget = new AvatarTarget();
    
    protected PullToRefreshLayout pullToRefreshLayout;
    
    protected Optional<AddressBookItem> addressBookItem = Optional.absent();
    protected Optional<CurrentUser> currentUser = Optional.absent();

    private Optional<FlakeId> wiperAvatarID = Optional.absent();

    protected View qualityView;
    protected TextView qualityText;
    protected ImageView qualityImage;
    
    public AbstractAvatarHeaderView(Context context) {
        super(context);
    }

    public AbstractAvatarHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    protected abstract void initWiperAvatar();
    
    protected abstract float getPartScreenHeaderHeight();
    
    /**
     * This compares references, not contents: passing the same Optional object returns false, but
     * an equal new Optional replaces the field and returns true. It does not reload the avatar;
     * the new item is only used on the next setWiperAvatarID call.
     */
    public boolean setAddressBookItem(Optional<AddressBookItem> item) {
        if (addressBookItem == item) {
            return false;
        }

        addressBookItem = item;

        return true;
    }
    
    protected void showStatus(boolean visible) {
        Android.setViewVisible(statusView, visible);
    }
    
    protected void showQuality(boolean visible) {
        Android.setViewVisible(qualityView, visible);
    }
    
    protected boolean isStatusVisible() {
        return Android.isViewVisible(statusView);
    }

    protected boolean hasAvatar() {
        // True if either source could give an avatar, even if the load itself later fails.
        return wiperAvatarID.isPresent() || addressBookItem.isPresent();
    }

    protected void setWiperAvatarID(Optional<FlakeId> avatarID) {
        // A present but invalid ID is stored as absent, so getWiperAvatarID and hasAvatar never
        // see it.
        wiperAvatarID = (avatarID.isPresent() && avatarID.get().isValid()) ? avatarID : Optional.<FlakeId> absent();
        setAvatar(wiperAvatarID, addressBookItem);
    }

    private void setAvatar(Optional<FlakeId> avatarID, Optional<AddressBookItem> addressBookItem) {
        // The address book item's avatar URI is itself optional, so transform gives a nested
        // Optional that flatten reduces to one level; with no item the URI is absent.
        Optional<Uri> uri = OptionalUtils.flatten(addressBookItem.transform(AddressBookItem.getAvatarUri));

        // If the loader does not start a load, the avatar is drawn at once from an absent bitmap,
        // so the header never keeps a stale image.
        if (!IMAGE_LOADER.tryLoadIntoTarget(avatarTarget, uri, avatarID, R.drawable.ic_blank_avatar_profile)) {
            redrawAvatar(Optional.<Bitmap> absent());
        }
    }

    protected void redrawAvatar(Optional<Bitmap> bitmap) {
        Context context = getContext().getApplicationContext();

        opponentAvatarView.setImageBitmap(BitmapAvatarHeaderBuilder.getOriginalAvatarBitmap(context, bitmap));
        
        // The header height is the screen height divided by the subclass's divisor; for example
        // 1920 pixels divided by 3.0 gives 640, and the cast drops any fraction.
        final int partScreenHeight = (int) (getResources().getDisplayMetrics().heightPixels/getPartScreenHeaderHeight());
        final int screenWidth = getResources().getDisplayMetrics().widthPixels;
        
        Bitmap avatar = BitmapAvatarHeaderBuilder.build(context, bitmap, partScreenHeight, screenWidth);
        opponentImageView.setImageBitmap(avatar);
    }

    public Optional<FlakeId> getWiperAvatarID() {
        return wiperAvatarID;
    }

    @SneakyThrows
    public void setUploadData(final UploadData uploadData) {
        final ProgressListenableFuture<File> file = uploadData.getAsFile();
        // The file is center-cropped into a 256 by 256 square and sent to the same target as
        // normal loads, so it is redrawn and the spinner stopped the same way.
        IMAGE_LOADER.load(file.get()).resize(AVATAR_SIZE, AVATAR_SIZE).centerCrop().into(avatarTarget);
    }
    
    protected void setRefresh(boolean active) {
        // The layout is optional; with none set this does nothing. The state is only set when it
        // differs from the current one.
        if(pullToRefreshLayout != null && pullToRefreshLayout.isRefreshing() != active) {
            pullToRefreshLayout.setRefreshing(active);
        }
    }
    
    private static final int AVATAR_SIZE = 256;
    
    /**
     * Starts the spinner when a load begins. On success or failure it redraws both images and
     * stops the spinner; a failure or a null bitmap draws from an absent bitmap.
     */
    private class AvatarTarget implements Target {
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            setRefresh(true);
        }
        
        @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            redrawAvatar(Optional.fromNullable(bitmap));
            setRefresh(false);
        }

        @Override public void onBitmapFailed(Drawable errorDrawable) {
            redrawAvatar(Optional.<Bitmap> absent());
            setRefresh(false);
        }
    }
    
}
