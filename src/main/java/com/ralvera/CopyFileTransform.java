/*
 * Implements the file transform as a plain copy from source to destination, returning the
 * destination.
 */
package com.ralvera;

import com.ralvera.AttachmentFile.FileTransform;

import java.io.File;
import java.io.IOException;

public final class CopyFileTransform implements FileTransform {
    @Override
    public final File transform(final File source, final File destination) throws IOException {
        FileUtils.copyFile(source, destination);
        // The destination is returned so callers can chain on the written file.
        return destination;
    }
}
