package com.ralvera;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import lombok.SneakyThrows;

/**
 * File helpers of the attachment processors: copy a file, write a bitmap as a compressed image.
 */
public final class ImageFiles {

    public static File copy(File input, File output) throws IOException {
        org.apache.commons.io.FileUtils.copyFile(input, output);
        return output;
    }

    /**
     * A null bitmap (the input could not be decoded: the platform makes no thumbnail of a video it
     * cannot read) fails as an IOException, as a failed write does: a thumbnail is then left out.
     */
    @SneakyThrows(IOException.class)
    public static void write(Bitmap bitmap, File output, Bitmap.CompressFormat format) {
        if (bitmap == null) {
            throw new IOException("No image to write to " + output);
        }
        try (OutputStream out = new FileOutputStream(output)) {
            if (!bitmap.compress(format, 90, out)) {
                throw new IOException("Could not write image to " + output);
            }
        }
    }
}
