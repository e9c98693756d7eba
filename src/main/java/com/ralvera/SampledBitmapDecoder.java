/*
 * Decodes an image file in two passes. The first reads only its dimensions, a sample size is
 * computed from them and the target size, and the second decodes the pixels at that reduced scale.
 */
package com.ralvera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class SampledBitmapDecoder extends BitmapDecoder {
    public SampledBitmapDecoder(Size targetSize) {
        super(targetSize);
    }

    public Bitmap decodeFile(File file) {
        String filePath = file.getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile returns null and only fills outWidth and
        // outHeight, which the sample size needs.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // Example: a sample size of 4 decodes a 4000x3000 file at about 1000x750.
        options.inSampleSize       = BitmapScaler.computeSampleSize(options, targetSize);
        options.inJustDecodeBounds = false;
        // Returns null when the file can't be decoded.
        return BitmapFactory.decodeFile(filePath, options);
    }

    @Override
    public Bitmap decode(Object src) {
        return decodeFile((File) src);
    }

    @Override
    public Object apply(Object src) {
        return decodeFile((File) src);
    }
}
