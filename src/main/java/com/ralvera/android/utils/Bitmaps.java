package com.ralvera.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.common.base.Optional;
import com.ralvera.utils.CodeStyle;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.ralvera.Size;

public final class Bitmaps {

    private static final Logger log = LoggerFactory.getLogger(Bitmaps.class);

    private Bitmaps() {
        CodeStyle.stub();
    }

    public static Optional<Bitmap> getBitmapFromContentProvider(Context context, Uri uri)  {
        InputStream stream = null;
        try {
            stream = context.getContentResolver().openInputStream(uri);
            if (stream == null)
                return Optional.absent();

            // decodeStream returns null for data it cannot decode, which gives an absent value.
            // Other exceptions from opening the URI are not caught.
            return Optional.fromNullable(BitmapFactory.decodeStream(stream));
        } catch (FileNotFoundException ex) {
            log.error("Failed to get bitmap from content provider due to error: ", ex);
            return Optional.absent();
        } finally {
            // Runs on every path, including the absent ones; closeQuietly accepts a null stream.
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * Calculates optimal thumb size based on screen size
     *
     * @param context required to get display resolution
     * @return optimal thumb size
     */
    public static int getThumbOptimalEdgeSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int density = context.getResources().getDisplayMetrics().densityDpi;
        int height = context.getResources().getDisplayMetrics().heightPixels;

        // Only dense screens, at least xhdpi and taller than 1920 px, get 960. Every other screen
        // gets 320.
        return density >= DisplayMetrics.DENSITY_XHIGH && height > 1920 ? 960 : 320;
    }

    /**
     * Determines optimal image size.
     *
     * @param thumbOptimalEdgeSize edge max size
     * @return optimal image size
     */
    public static Size getOptimalImageSize(int thumbOptimalEdgeSize) {
        return Size.of(thumbOptimalEdgeSize, thumbOptimalEdgeSize);
    }

    /**
     * Returns a power of two, and 1 when the image already fits. For example, a 4000x3000 source
     * with a 320x320 target has halves 2000x1500; the loop stops at 8 because 1500/8 = 187 is not
     * above 320. Decoding at 8 gives 500x375, which is still at least the target.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, Size optimalSize) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > optimalSize.height || width > optimalSize.width) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > optimalSize.height
                    && (halfWidth / inSampleSize) > optimalSize.width) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    /**
     * Calculates image size after rescaling based on source image dimensions.
     *
     * @param imageWidth image's width
     * @param imageHeight image's height
     * @param optimalImageWidth maximum allowed width
     * @param optimalImageHeight maximum allowed height
     * @return size of image after rescaling without cropping
     */
    public static Size getScaledSize(Context context, int imageWidth, int imageHeight,
                                     int optimalImageWidth, int optimalImageHeight) {
        // Non-positive dimensions give a 0x0 size instead of dividing by zero.
        if (imageWidth <= 0 || imageHeight <= 0) {
            return Size.of(0, 0);
        }

        float scaleFactor = context.getResources().getDisplayMetrics().density;
        float width;
        float height;

        // The longer side is fitted to its limit in dp and converted to pixels. For example, a
        // 400x800 source with limits 200x200 at density 2.0 gives 200x400 px. Aspect ratio is
        // kept, and truncating to int may lose a pixel.
        if (imageHeight > imageWidth) {
            float ratio = (float) (optimalImageHeight) / imageHeight;
            width = ratio * imageWidth * scaleFactor;
            height = optimalImageHeight * scaleFactor;
        } else {
            float ratio = (float) (optimalImageWidth) / imageWidth;
            height = ratio * imageHeight * scaleFactor;
            width = optimalImageWidth * scaleFactor;
        }

        return Size.of((int) width, (int) height);
    }


}
