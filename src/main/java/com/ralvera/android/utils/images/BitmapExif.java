/*
 * Turns bitmaps upright using the EXIF orientation tag of the file they were decoded from, and can
 * then scale them to fit a maximum size. rotate reads the tag, maps it to 0, 90, 180 or 270
 * degrees and rotates by that amount. rotateAndScale rotates first, so the scaled size is computed
 * from the upright width and height.
 */
package com.ralvera.android.utils.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.ralvera.android.utils.Bitmaps;
import com.ralvera.Size;
import com.ralvera.utils.CodeStyle;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BitmapExif {
    private static final Logger log = LoggerFactory.getLogger(BitmapExif.class);

    private BitmapExif() {
        CodeStyle.noop();
    }

    public static Bitmap rotate(Bitmap source, String filePath) {
        final int degree = getRotateDegree(filePath);
        // When no rotation is needed no copy is made, so the caller gets back the same bitmap.
        if (degree == 0) {
            return source;
        }

        Matrix matrix = new Matrix();
        matrix.preRotate(degree);

        // For 90 or 270 degrees, width and height swap; for example, 400x300 becomes 300x400.
        // Filtering smooths the rotated pixels, and the source bitmap is left unrecycled.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    public static Bitmap rotateAndScale(Context context, Bitmap source, String filePath, int maxWidth, int maxHeight) {
        Bitmap rotated = rotate(source, filePath);

        Size newSize = Bitmaps.getScaledSize(context, rotated.getWidth(), rotated.getHeight(), maxWidth, maxHeight);
        Bitmap scaled = Bitmap.createScaledBitmap(rotated, newSize.width, newSize.height, true);

        // createScaledBitmap can return its input when the size is unchanged, and recycling it
        // then would destroy the result.
        if (scaled != rotated) {
            rotated.recycle();
        }

        return scaled;
    }

    public static int getExifOrientation(String filePath) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;

        try {
            ExifInterface exif = new ExifInterface(filePath);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException exx) {
            log.error("Failure on open file {}", exx);
        }

        return orientation;
    }

    private static int getRotateDegree(String filePath) {
        int exifOrientation = getExifOrientation(filePath);

        return exifOrientationToDegrees(exifOrientation);
    }

    private static int exifOrientationToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }

        // Mirrored and transposed orientations are not matched above and give 0.
        return 0;
    }
}
