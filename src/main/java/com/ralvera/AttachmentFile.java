/*
 * Describes a prepared attachment file: the file itself, an optional original, its size, an
 * optional ID and metadata, and a transform used to produce a copy.
 */
package com.ralvera;

import com.google.common.base.Optional;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public interface AttachmentFile {
    File getFile() throws FileNotFoundException;
    Optional<File> getOriginalFile();

    long getSize();
    Optional<FlakeId> getID();

    FileTransform getTransform();
    Optional<FileTransform> getOptionalTransform();

    Optional<MetaInfo> getMetaInfo();

    String getPathString();

    /**
     * Writes a result for source into target and returns the file that was produced.
     */
    public static interface FileTransform {
        public File transform(File source, File target) throws IOException;
    }
}
