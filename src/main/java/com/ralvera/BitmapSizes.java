package com.ralvera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BitmapSizes {

    private static final Logger logger = LoggerFactory.getLogger(BitmapSizes.class);

    private BitmapSizes() {
        throw Exceptions.unsupported("STUB!");
    }

    /**
     * Returns 960 only for screens of at least 320 dpi whose current height exceeds 1920 pixels;
     * every other screen gets 320. heightPixels follows the current orientation, so rotating the
     * device can change the result.
     */
    public static int getMaxImageDimension(Context context) {
        //get the absolute screen size...
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(dm);
        //True density...
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int dens = metrics.densityDpi;
        if (dens >= DisplayMetrics.DENSITY_XHIGH && metrics.heightPixels > 1920) {
            return 960;
        }
        return 320;
    }

    /**
     * Compute the sample size to supply to BitmapFactory when loading an image needing resizing to targetSize. As
     * BitmapFactory supports subsampling using powers of two, the sample size is doubled while the halved image
     * still exceeds the target in both dimensions.
     *
     * @param options    Bitmap decode options. Should have been passed to
     *                   {@link BitmapFactory#decodeFile(String, BitmapFactory.Options) BitmapFactory.decodeFile} with
     *                   {@linkplain BitmapFactory.Options#inJustDecodeBounds inJustDecodeBounds} set so that the object
     *                   has width and height set.
     * @param targetSize The size the decoded image should fit; transposed if its orientation differs from the image.
     * @return The sample size required to decode the image into the target size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, Size targetSize) {
        // Raw height and width of image
        final Size origSize = Size.of(options.outWidth, options.outHeight);

        //if orientation different, let's get the target in the image's orientation
        targetSize = Size.sameOrientation(origSize, targetSize) ? targetSize : Size.transpose(targetSize);

        // Example: a 4000x3000 image with a 1280x960 target gives 2, decoding to 2000x1500.
        // Halving again to 1000x750 would drop below the target. Each doubling keeps both decoded
        // sides above the target, and unread bounds (0 or -1) give 1.
        int inSampleSize = 1;
        if (origSize.height > targetSize.height || origSize.width > targetSize.width) {
            while ((origSize.height / 2) / inSampleSize > targetSize.height &&
                    (origSize.width / 2) / inSampleSize > targetSize.width) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Size ofSquare(int size) {
        return Size.of(size, size);
    }

    public static Size fitWithin(int width, int height, int maxWidth, int maxHeight) {
        Size result;
        // Scales so the longer side equals its maximum, and enlarges small images too. Into
        // 1280x1280, 3000x4000 gives 960x1280 and 100x50 gives 1280x640. A square takes the width
        // branch; non-positive sizes give 0x0.
        if (width > 0 && height > 0) {
            float ratio;
            if (height > width) {
                ratio = (float) maxHeight / height;
                result = Size.of((int) (width * ratio), maxHeight);
            } else {
                ratio = (float) maxWidth / width;
                result = Size.of(maxWidth, (int) (height * ratio));
            }
        } else {
            result = Size.of(0, 0);
        }
        return result;
    }

    public static Size fromResource(Resources res, int resId) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are read; no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        return Size.of(options.outWidth, options.outHeight);
    }

    public static Size fromFile(File file) {
        // only the bounds are decoded, to estimate the fitted size
        final String inputFilePath = file.getAbsolutePath();
        final BitmapFactory.Options estimInJustDecodeBoundsOptions = new BitmapFactory.Options();
        estimInJustDecodeBoundsOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(inputFilePath, estimInJustDecodeBoundsOptions);

        return BitmapSizes.fitWithin(estimInJustDecodeBoundsOptions.outWidth, estimInJustDecodeBoundsOptions.outHeight,
                1280, 1280);
    }
}
