/*
 * Decodes a bitmap from a stream provider in two passes. The first pass reads only the image
 * dimensions. The second decodes with a sample size chosen from those dimensions and the size
 * hint. The provider is called twice because the bounds pass consumes the first stream, so it must
 * return a fresh stream each time.
 */
package com.ralvera.android.utils.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.ralvera.android.utils.Bitmaps;
import com.ralvera.Size;

import java.io.InputStream;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitmapStreamRenderer extends BitmapRendererWithSizeHint<Callable<InputStream>> {
    private static final Logger log = LoggerFactory.getLogger(BitmapStreamRenderer.class);
    private static final Rect PADDING = new Rect(0, 0, 0, 0);

    public BitmapStreamRenderer(Size sizeHint) {
        super(sizeHint);
    }

    @Override
    public Bitmap apply(Callable<InputStream> streamProvider) {
        InputStream firstStream = null;
        InputStream secondStream = null;

        try {
            log.debug("Rendering avatar...");

            // First pass reads only the image bounds to choose a sample size
            firstStream = streamProvider.call();
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, decodeStream returns null and only fills in outWidth
            // and outHeight.
            BitmapFactory.decodeStream(firstStream, PADDING, options);

            secondStream = streamProvider.call();
            options.inSampleSize = Bitmaps.calculateInSampleSize(options, getSizeHint());
            options.inJustDecodeBounds = false;

            return BitmapFactory.decodeStream(secondStream, PADDING, options);
        } catch (Exception exx) {
            log.warn(exx.getMessage(), exx);
        } finally {
            // closeQuietly ignores null, so a stream that was never opened is simply skipped.
            IOUtils.closeQuietly(firstStream);
            IOUtils.closeQuietly(secondStream);
        }

        return null;
    }
}
