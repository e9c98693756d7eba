/*
 * An upload source backed by a local file: stream, path, length and name are read from the file
 * each time they are asked for. Extra metadata is carried as given. Lombok derives equality and
 * toString from the fields. Instances come only from of, where Lombok's @NonNull rejects a null
 * file with a NullPointerException.
 */
package com.ralvera;

import com.google.common.base.Optional;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

@ToString @EqualsAndHashCode
public final class FileUploadData extends AbstractAttachment2 {
    @NonNull private final File file;
    private final Optional<MetaInfo> additionalMeta;

    private FileUploadData(@NonNull File file, Optional<MetaInfo> additionalMeta) {
        this.file = file;
        this.additionalMeta = additionalMeta;
    }

    @Override
    public InputStream openStream() throws FileNotFoundException {
        // Opens a new stream on each call, which the caller must close; it throws
        // FileNotFoundException if the file is missing.
        return new FileInputStream(file);
    }

    @Override public File getFile() {
        return file;
    }

    @Override public String getPath() {
        return file.getPath();
    }

    @Override public long getLength() {
        // Read at call time, so the length follows later changes to the file; File.length gives 0
        // for a missing file.
        return file.length();
    }

    @Override public String getName() {
        return file.getName();
    }

    @Override
    public Optional<File> getFileOptional() {
        return Optional.absent();
    }

    @Override
    public Optional<MetaInfo> getAdditionalMeta() {
        return additionalMeta;
    }

    public static FileUploadData of(@NonNull File file, Optional<MetaInfo> additionalMeta) {
        return new FileUploadData(file, additionalMeta);
    }
}
