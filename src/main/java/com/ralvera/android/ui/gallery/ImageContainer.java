/*
 * Holds a full-size image URI and an optional preview URI, loads them into an ImageViewTarget, and
 * carries them through a Parcel inside a Bundle. load puts the preview straight into the target's
 * ImageView, when there is both a preview and a view, and then loads the full image into the
 * target itself. The static Functions build containers from a FlakeId with an avatar as the full
 * image and its thumbnail as the preview, and give back the full image URI as a string.
 * GalleryView uses that string to find the page to open.
 */
package com.ralvera.android.ui.gallery;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.ralvera.android.app.images.ImageLoader;
import com.google.common.base.Function;
import com.ralvera.ImageViewTarget;
import com.ralvera.WiperAvatar;
import com.ralvera.FlakeId;
import com.ralvera.OptionalUtils;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class ImageContainer implements Parcelable {

    private final Uri imageUri;
    /**
     * Absent when the one-argument constructor is used or the parcel had no preview entry.
     */
    private final Optional<Uri> previewUri;

    public ImageContainer(Uri imageUri) {
        this(imageUri, null);
    }

    public ImageContainer (Uri imageUri, Uri previewUri) {
        this.imageUri = imageUri;
        this.previewUri = Optional.fromNullable(previewUri);
    }

    private ImageContainer (Parcel source) {
        Bundle in = source.readBundle();
        // The keys must match those written in writeToParcel.
        this.imageUri = in.getParcelable("image");
        this.previewUri = Optional.fromNullable((Uri) in.getParcelable("preview"));
    }


    public final void load (ImageLoader imageLoader, ImageViewTarget target) {
        // Only a preview URI together with a live ImageView from the target yields a preview to
        // load.
        Optional<ImmutablePair<Uri, ImageView>> preview = OptionalUtils.zipOptionals(previewUri, Optional.fromNullable(target.viewRef.get()));
        if (preview.isPresent()) {
            // The preview goes directly into the view with no callback, so the target's callbacks
            // report only the full image.
            imageLoader.load(preview.get().getLeft()).into(preview.get().getRight(), null);
        }
        // The full image is always loaded, whether or not a preview was.
        imageLoader.load(imageUri).into(target);
    }

    @Override
    public int describeContents () {
        return 83245131;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        Bundle out = new Bundle();
        out.putParcelable("image", imageUri);
        // The preview key is left out when absent, so reading it back gives null and then absent
        // again.
        if (previewUri.isPresent()) {
            out.putParcelable("preview", previewUri.get());
        }
        dest.writeBundle(out);
    }

    /**
     * Each of the two FlakeId functions builds a container with the avatar as the image and its
     * thumbnail as the preview.
     */
    public static final Function<FlakeId, ImageContainer> accountAvatarFunction
            = new ThumbnailFunction();

    public static final Function<FlakeId, ImageContainer> roomAvatarFunction
            = new FullSizeFunction();

    /**
     * Uses only the full image URI, so two containers that differ only in preview give the same
     * string.
     */
    public static final Function<ImageContainer, String> uriStringFunction
            = new UriStringFunction();

    /**
     * Gives the URI string of the account avatar's full image (not of its thumbnail), as uriStringFunction gives it.
     */
    public static final Function<FlakeId, String> accountAvatarUriFunction
            = Functions.compose(uriStringFunction, accountAvatarFunction);

    static final class ThumbnailFunction implements Function<FlakeId, ImageContainer> {

        @Override
        public final ImageContainer apply (FlakeId input) {
            return new ImageContainer(WiperAvatar.accountAvatar(input).toUri(), WiperAvatar.accountThumbnail(input).toUri());
        }
    }

    static final class FullSizeFunction implements Function<FlakeId, ImageContainer> {

        @Override
        public final ImageContainer apply (FlakeId input) {
            return new ImageContainer(WiperAvatar.roomAvatar(input).toUri(), WiperAvatar.roomThumbnail(input).toUri());
        }
    }

    static final class UriStringFunction implements Function<ImageContainer, String> {

        @Override
        public final String apply (ImageContainer input) {
            return input.imageUri.toString();
        }
    }

    /**
     * Parcelable creator; createFromParcel reads the Bundle written by writeToParcel.
     */
    public static final Parcelable.Creator<ImageContainer> CREATOR = new Parcelable.Creator<ImageContainer>() {

        @Override
        public final ImageContainer createFromParcel (Parcel parcel) {
            return new ImageContainer(parcel);
        }


        @Override
        public final ImageContainer[] newArray (int size) {
            return new ImageContainer[size];
        }
    };
}
