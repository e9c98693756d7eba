package com.ralvera.android.utils.images;

import android.graphics.Bitmap;

import com.ralvera.SampledBitmapDecoder;
import com.ralvera.Size;

import java.io.File;

/**
 * Decodes a bitmap from a file, downsampled toward the size hint to limit memory (the decoding is
 * SampledBitmapDecoder's).
 */
public class BitmapFileRenderer extends BitmapRendererWithSizeHint<File> {
    private final SampledBitmapDecoder decoder;

    public BitmapFileRenderer(Size sizeHint) {
        super(sizeHint);
        this.decoder = new SampledBitmapDecoder(sizeHint);
    }

    @Override
    public Bitmap apply(File input) {
        return decoder.decodeFile(input);
    }
}
