/*
 * Re-encodes image files. compressImage picks JPEG, PNG or WEBP from the input's extension,
 * decodes through a CroppedBitmapDecoder sized 960 by 1280, and writes the result with
 * saveBitmapToFile at quality 85. Files of other types are copied to the output unchanged. If
 * saving fails, the caller gets the input file back instead of the output.
 */
package com.ralvera;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ImageCompressor {

    private static final Logger logger = LoggerFactory.getLogger(ImageCompressor.class);
    /**
     * Lookups in this set are exact and case-sensitive, so an extension of JPG is not treated as
     * JPEG.
     */
    private static final Set<String> jpegExtensions = ImmutableSet.of("jpg", "jpeg", "jpe", "jfi", "jfif", "jif", "jmh");

    public static Optional<File> saveBitmapToFile(Bitmap bitmap, final File file, Bitmap.CompressFormat format) {
        if (bitmap != null) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                // The quality value only affects the lossy formats; PNG output ignores it.
                bitmap.compress(format, 85, out);
                return Optional.of(file);
            } catch (IOException ex) {
                logger.error("IO failure on saving bitmap file into cache {}", GeneralUtils.describeThrowable(ex));
                return Optional.absent();
            } finally {
                Closeables.closeQuietly(out);
                bitmap.recycle();
            }
        } else {
            logger.error("The was the problem with saving bitmap. Bitmap is null");
            return Optional.absent();
        }
    }

    public static File compressImage(File inputFile, File outputFile) throws IOException {
        final String path = inputFile.getAbsolutePath();
        int dotPosition = path.lastIndexOf('.');
        // Takes the text after the last dot: photo.jpeg gives jpeg, and a path with no dot gives
        // an empty extension.
        String extension = dotPosition < 0 ? "" : path.substring(dotPosition + 1);

        Optional<CompressFormat> compressFormatOptional;
        if (jpegExtensions.contains(extension)) {
            compressFormatOptional = Optional.of(CompressFormat.JPEG);
        } else if (StringUtils2.contains(extension, "png")) {
            compressFormatOptional = Optional.of(CompressFormat.PNG);
        } else if (StringUtils2.contains(extension, "webp")) {
            compressFormatOptional = Optional.of(CompressFormat.WEBP);
        } else {
            compressFormatOptional = Optional.absent();
        }

        File outputImageFile;
        if (compressFormatOptional.isPresent()) {
            CompressFormat compressFormat = compressFormatOptional.get();
            CroppedBitmapDecoder bitmapFactory = new CroppedBitmapDecoder(Size.of(960, 1280));
            // A null decode result makes saveBitmapToFile return absent, which leads to the
            // fallback below.
            Optional<File> resultOptional = ImageCompressor.saveBitmapToFile(bitmapFactory.decodeFile(inputFile), outputFile, compressFormat);

            // If saving fails, the caller receives the original input file rather than the output
            // file.
            outputImageFile = resultOptional.or(inputFile);
        } else {
            // Unrecognized types are copied to the output without being decoded.
            FileUtils.copyFile(inputFile, outputFile);
            outputImageFile = outputFile;
        }
        return outputImageFile;
    }
}
