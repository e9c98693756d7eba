/*
 * Decodes a file through the parent renderer, then rotates it by its EXIF orientation. It then
 * scales it to fit within the size hint, using the application instance as the context for working
 * out the scaled size.
 */
package com.ralvera.android.utils.images;

import android.graphics.Bitmap;

import com.ralvera.android.app.WiperApplication;
import com.ralvera.Size;

import java.io.File;

public class BitmapFileRendererWithExifAndScaling extends BitmapFileRenderer {
    public BitmapFileRendererWithExifAndScaling(Size sizeHint) {
        super(sizeHint);
    }

    @Override
    public Bitmap apply(File input) {
        Size sizeHint = getSizeHint();
        Bitmap result = super.apply(input);

        return BitmapExif.rotateAndScale(
                WiperApplication.getInstance(),
                result,
                input.getAbsolutePath(),
                sizeHint.width,
                sizeHint.height
        );
    }
}
