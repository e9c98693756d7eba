package com.ralvera;

import com.ralvera.AttachmentFile.FileTransform;

import java.io.File;

/**
 * Copies source to destination and returns the destination.
 */
public final class CopyFileTransform implements FileTransform {
    @Override
    public final File transform(final File source, final File destination) {
        FileOperations.copyFile(source, destination);
        return destination;
    }
}
