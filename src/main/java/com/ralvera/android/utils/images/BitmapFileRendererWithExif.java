/*
 * Decodes a file through the parent renderer, then turns the bitmap upright according to the
 * file's EXIF orientation.
 */
package com.ralvera.android.utils.images;

import android.graphics.Bitmap;

import com.ralvera.Size;

import java.io.File;

public class BitmapFileRendererWithExif extends BitmapFileRenderer {
    public BitmapFileRendererWithExif(Size sizeHint) {
        super(sizeHint);
    }

    @Override
    public Bitmap apply(File input) {
        final Bitmap originalBitmap = super.apply(input);

        return BitmapExif.rotate(originalBitmap, input.getAbsolutePath());
    }
}
