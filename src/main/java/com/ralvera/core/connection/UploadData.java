/*
 * Declares a source of upload content, which can be read as a stream or obtained asynchronously as
 * a local file, together with its name, URI, content type and byte length.
 */
package com.ralvera.core.connection;

import com.ralvera.utils.concurrent.ProgressListenableFuture;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface UploadData {
    InputStream getStream() throws IOException;
    String getName();
    String getUri();
    String getContentType();
    ProgressListenableFuture<File> getAsFile();
    long length();
}
