/*
 * A static entry point for building upload data, where file wraps a local file through
 * FileUploadData.
 */
package com.ralvera.core.connection;

import com.ralvera.utils.CodeStyle;

import java.io.File;

public final class Upload {
    private Upload() {
        CodeStyle.stub();
    }
    
    public static UploadData file(File file) {
        return FileUploadData.of(file);
    }

}
