package com.ralvera;

import android.graphics.BitmapFactory;

/**
 * Sizes for decoding and scaling bitmaps.
 */
public final class BitmapScaler {
    private BitmapScaler() {
    }

    /** The largest power of two that still decodes the image at least as large as the target. */
    public static int computeSampleSize(BitmapFactory.Options options, Size target) {
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= target.width && options.outHeight / (sampleSize * 2) >= target.height) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /** The source size scaled, keeping its proportions, to fit within the maximum size. */
    public static Size computeFit(int width, int height, int maxWidth, int maxHeight) {
        double scale = Math.min((double) maxWidth / width, (double) maxHeight / height);
        return Size.of(Math.max(1, (int) Math.round(width * scale)), Math.max(1, (int) Math.round(height * scale)));
    }
}
