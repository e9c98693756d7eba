package com.ralvera.android.utils.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.common.base.Optional;
import com.ralvera.android.R;

/**
 * Bitmaps for the avatar header: the avatar itself, or the blank profile avatar when there is none,
 * and that picture centre-cropped to fill the header.
 */
public final class BitmapAvatarHeaderBuilder {

    private BitmapAvatarHeaderBuilder() {
    }

    public static Bitmap getOriginalAvatarBitmap(Context context, Optional<Bitmap> bitmap) {
        return bitmap.isPresent() ? bitmap.get() : BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_blank_avatar_profile);
    }

    public static Bitmap build(Context context, Optional<Bitmap> bitmap, int height, int width) {
        Bitmap source = getOriginalAvatarBitmap(context, bitmap);
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        int cropWidth = Math.max(1, Math.min(source.getWidth(), Math.round(width / scale)));
        int cropHeight = Math.max(1, Math.min(source.getHeight(), Math.round(height / scale)));
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - cropWidth) / 2, (source.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
        return Bitmap.createScaledBitmap(cropped, width, height, true);
    }
}
