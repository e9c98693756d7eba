package com.ralvera;

import android.content.res.Resources;
import android.graphics.BitmapFactory;

/**
 * Reads the pixel size of an image resource without decoding its pixels.
 */
public final class ImageSizeDecoder {
    private ImageSizeDecoder() {
    }

    public static Size decode(Resources resources, int drawable) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, drawable, options);
        return Size.of(options.outWidth, options.outHeight);
    }
}
