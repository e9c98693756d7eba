/*
 * Wraps a local file as upload data: the file supplies the stream, the name, the length and the
 * file view, and its absolute path serves as the URI. Instances come only from the of factory,
 * because the constructor is private, and a null file throws NullPointerException.
 */
package com.ralvera.core.connection;

import com.ralvera.utils.concurrent.ProgressListenableFuture;
import com.ralvera.utils.concurrent.ProgressListenableFutures;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@Data
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class FileUploadData extends AbstractUploadData {
    private final @NonNull File file;

    @Override
    public InputStream getStream() throws IOException {
        // Each call opens a new stream that the caller must close. A missing file throws
        // FileNotFoundException at this point.
        return new FileInputStream(file);
    }

    @Override
    public String getName() {
        return file.getName();
    }
    
    @Override
    public String getUri() {
        return file.getAbsolutePath();
    }

    @Override
    public ProgressListenableFuture<File> getAsFile() {
        // The data is already a file, so the future is complete from the start.
        return ProgressListenableFutures.immediateFuture(file);
    }

    @Override
    public long length() {
        // File.length gives 0 for a file that does not exist.
        return file.length();
    }

    public static FileUploadData of(@NonNull File file) {
        return new FileUploadData(file);
    }
}
