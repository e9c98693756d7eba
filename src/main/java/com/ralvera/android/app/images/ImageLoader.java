package com.ralvera.android.app.images;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.google.common.base.Optional;
import com.ralvera.AvatarRequestHandler;
import com.ralvera.CachingDownloader;
import com.ralvera.FlakeId;
import com.ralvera.PreviewRequestHandler;
import com.ralvera.VideoRequestHandler;
import com.ralvera.WiperAvatar;
import com.ralvera.android.app.WiperApplication;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;

public final class ImageLoader {

    public enum Tag {
        CHAT_LIST
    }

    public final LruCache memoryCache;
    public final Picasso picasso;

    public ImageLoader(final WiperApplication application) {
        this.memoryCache = new LruCache(application);
        this.picasso = new Picasso.Builder(application)
                .memoryCache(memoryCache)
                .downloader(new CachingDownloader(application.cacheDir))
                .addRequestHandler(new AvatarRequestHandler(application))
                .addRequestHandler(new PreviewRequestHandler(application.getScreenSize()))
                .addRequestHandler(new VideoRequestHandler())
                .build();
    }

    public RequestCreator load(final Uri uri) {
        return picasso.load(uri);
    }

    public RequestCreator load(final String path) {
        return picasso.load(path);
    }

    public RequestCreator load(final File file) {
        return picasso.load(file);
    }

    public RequestCreator load(final int resourceId) {
        return picasso.load(resourceId);
    }

    public RequestCreator load(final WiperAvatar avatar) {
        return picasso.load(avatar.toUri());
    }

    public RequestCreator load(final com.ralvera.android.app.images.WiperAvatar avatar) {
        return picasso.load(avatar.toUri());
    }

    public RequestCreator load(final WiperPreview preview) {
        return picasso.load(preview.toUri());
    }

    /**
     * The address-book photo wins over the account's avatar; with neither the placeholder stays.
     */
    public void load(final ImageView view, final Optional<Uri> photoUri, final Optional<FlakeId> avatarId, final Drawable placeholder) {
        if (photoUri.isPresent() || avatarId.isPresent()) {
            picasso.load(photoUri.isPresent() ? photoUri.get() : WiperAvatar.accountThumbnail(avatarId.get()).toUri()).placeholder(placeholder).error(placeholder).into(view);
        } else {
            picasso.cancelRequest(view);
            view.setImageDrawable(placeholder);
        }
    }

    public void load(final Target target, final Optional<Uri> photoUri, final Optional<WiperAvatar> avatar, final int size, final Drawable placeholder) {
        if (photoUri.isPresent() || avatar.isPresent()) {
            picasso.load(photoUri.isPresent() ? photoUri.get() : avatar.get().toUri()).resize(size, size).centerCrop().placeholder(placeholder).error(placeholder).into(target);
        } else {
            picasso.cancelRequest(target);
            target.onBitmapFailed(placeholder);
        }
    }

    /**
     * Like load above with a drawable id; false, and nothing requested, when there is neither a
     * photo nor an avatar, so the caller draws its own default.
     */
    public boolean tryLoadIntoTarget(final ImageView view, final Optional<Uri> photoUri, final Optional<FlakeId> avatarId, final int placeholderId) {
        if (!photoUri.isPresent() && !avatarId.isPresent()) {
            picasso.cancelRequest(view);
            return false;
        }
        picasso.load(photoUri.isPresent() ? photoUri.get() : WiperAvatar.accountThumbnail(avatarId.get()).toUri()).placeholder(placeholderId).error(placeholderId).into(view);
        return true;
    }

    /** The same into a Target, at the avatar's full size. */
    public boolean tryLoadIntoTarget(final Target target, final Optional<Uri> photoUri, final Optional<FlakeId> avatarId, final int placeholderId) {
        if (!photoUri.isPresent() && !avatarId.isPresent()) {
            picasso.cancelRequest(target);
            return false;
        }
        picasso.load(photoUri.isPresent() ? photoUri.get() : WiperAvatar.accountAvatar(avatarId.get()).toUri()).placeholder(placeholderId).error(placeholderId).into(target);
        return true;
    }

    /** The same resized to a square of the given size and cropped to its centre. */
    public boolean tryLoadIntoTargetCropped(final Target target, final Optional<Uri> photoUri, final Optional<FlakeId> avatarId, final int size, final int placeholderId) {
        if (!photoUri.isPresent() && !avatarId.isPresent()) {
            picasso.cancelRequest(target);
            return false;
        }
        picasso.load(photoUri.isPresent() ? photoUri.get() : WiperAvatar.accountThumbnail(avatarId.get()).toUri()).resize(size, size).centerCrop().placeholder(placeholderId).error(placeholderId).into(target);
        return true;
    }

    public void cancelRequest(final ImageView view) {
        picasso.cancelRequest(view);
    }

    public void cancelRequest(final Target target) {
        picasso.cancelRequest(target);
    }
}
