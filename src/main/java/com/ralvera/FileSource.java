/*
 * Something that may hold a file and can deliver it through a progress-reporting future.
 */
package com.ralvera;

import java.io.File;

public interface FileSource {
    boolean hasFile();
    ProgressFuture<File> getFile();
}
