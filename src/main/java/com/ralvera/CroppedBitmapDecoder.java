/*
 * Decodes an image downsampled as in the parent class, then rotates it by its EXIF tag and scales
 * it to fit the target size, with the target's sides swapped to match the image's orientation.
 */
package com.ralvera;

import android.graphics.Bitmap;

import java.io.File;

public final class CroppedBitmapDecoder extends SampledBitmapDecoder {
    public CroppedBitmapDecoder(Size targetSize) {
        super(targetSize);
    }

    @Override
    public final Bitmap decodeFile(File file) {
        // The sampled decode keeps memory low before the exact rotate and scale, which work on
        // this smaller bitmap.
        Bitmap originalBmp = super.decodeFile(file);
        String path        = file.getAbsolutePath();
        return BitmapOrientation.rotateAndScale(originalBmp, path, targetSize);
    }

    @Override
    public final Object apply(Object src) {
        return decodeFile((File) src);
    }
}
