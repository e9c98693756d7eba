/*
 * Turns a decoded bitmap upright using the EXIF orientation tag of its source file, and can also
 * scale it to fit a target size. rotateAndScale rotates first and then swaps the target's sides
 * when its orientation differs from the rotated image, so a landscape target is not forced onto a
 * portrait photo. If the tag can't be read, the orientation counts as normal and the bitmap passes
 * through unrotated.
 */
package com.ralvera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BitmapOrientation {
    private static final Logger logger = LoggerFactory.getLogger(BitmapOrientation.class);

    private BitmapOrientation() {}

    public static Bitmap rotateByExif(Bitmap bitmap, String filePath) {
        int orientation = readOrientation(filePath);
        int rotate = 0;

        // Only the three pure rotations produce an angle. Mirrored and transposed tag values fall
        // to the default, and the bitmap is returned unchanged.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
            default:
                rotate = 0;
                break;
        }

        if (rotate != 0) {
            Matrix matrix = new Matrix();
            matrix.preRotate(rotate);
            // The rotated copy is a new bitmap; the input bitmap is not recycled here.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } else {
            return bitmap;
        }
    }

    public static Bitmap rotateAndScale(Bitmap bitmap, String path, Size targetSize) {
        Bitmap rotated     = rotateByExif(bitmap, path);
        Size   sourceSize  = Size.of(rotated.getWidth(), rotated.getHeight());
        // Example: a 3000x4000 portrait image with a 1280x720 target gives fixedSize 720x1280.
        Size   fixedSize   = Size.sameOrientation(sourceSize, targetSize) ? targetSize : Size.transpose(targetSize);
        Size   scaledSize  = BitmapScaler.computeFit(rotated.getWidth(), rotated.getHeight(),
                                        fixedSize.width,    fixedSize.height);
        Bitmap scaledImage = Bitmap.createScaledBitmap(rotated, scaledSize.width, scaledSize.height, true);
        // createScaledBitmap can return its input when the size already matches, and recycling it
        // then would break the returned bitmap. When no rotation was needed, rotated is the
        // caller's bitmap, so the caller's bitmap is recycled whenever a new scaled copy is made.
        if (scaledImage != rotated) {
            rotated.recycle();
        }
        return scaledImage;
    }

    public static boolean needsRotation(String path) {
        int orientation = readOrientation(path);
        // True for the remaining tag values, including 90 and 270, which swap the image's width
        // and height. A 180-degree turn or a mirror keeps the dimensions and is excluded.
        return orientation != ExifInterface.ORIENTATION_UNDEFINED
            && orientation != ExifInterface.ORIENTATION_NORMAL
            && orientation != ExifInterface.ORIENTATION_ROTATE_180
            && orientation != ExifInterface.ORIENTATION_FLIP_HORIZONTAL
            && orientation != ExifInterface.ORIENTATION_FLIP_VERTICAL;
    }

    /**
     * On IOException the error is logged and ORIENTATION_NORMAL is returned, so callers treat an
     * unreadable file as needing no rotation.
     */
    private static int readOrientation(String filePath) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            logger.error("Failure on open file {}", e);
        }
        return orientation;
    }
}
