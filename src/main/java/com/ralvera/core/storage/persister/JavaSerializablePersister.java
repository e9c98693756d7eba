package com.ralvera.core.storage.persister;

import com.ralvera.utils.CodeStyle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a collection of Serializable elements in one file using Java object serialization.
 * overwrite writes the given iterable as a single object, restore reads that object back and casts
 * it to a Collection, and cleanup deletes the file. Any read failure, including a missing file, is
 * logged and yields an empty set; write failures are only logged.
 */
public class JavaSerializablePersister<T extends Serializable> implements Persister<T> {
    private static final Logger log = LoggerFactory.getLogger(JavaSerializablePersister.class);

    private final File dumpFile;

    @SuppressWarnings("unchecked")
    @Override
    public Iterable<T> restore() {
        InputStream fileInput = null;
        ObjectInputStream objectStream = null;

        try {
            fileInput = new FileInputStream(dumpFile);
            objectStream = new ObjectInputStream(fileInput);
            // Unchecked cast: the stored object must be a Collection of T, and a wrong element
            // type is not detected here but later, where elements are used.
            Collection<T> collection = (Collection<T>)objectStream.readObject();
            return collection;
        } catch (Exception ex) {
            log.error("Failed to restore data due to exception: ", ex);
            return Collections.emptySet();
        } finally {
            IOUtils.closeQuietly(objectStream);
            IOUtils.closeQuietly(fileInput);
        }
    }

    @Override
    public void putUpdate(Iterable<? extends T> data) {
        CodeStyle.stub();
    }

    @Override
    public void remove(Iterable<? extends T> data) {
        CodeStyle.stub();
    }

    @Override
    public void overwrite(Iterable<? extends T> data) {
        OutputStream fileOut = null;
        ObjectOutputStream out = null;

        try {
            // Truncates any existing file before the object is written.
            fileOut = new FileOutputStream(dumpFile);
            out = new ObjectOutputStream(fileOut);
            // The iterable object itself is written, so its concrete class must be Serializable
            // and, for restore to work, a Collection; otherwise the exception is logged below.
            out.writeObject(data);
        } catch (Exception ex) {
            log.error("Failed to overwrite data due to exception: ", ex);
        } finally {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(fileOut);
        }
    }

    @Override
    public void cleanup() {
        FileUtils.deleteQuietly(dumpFile);
    }

    public JavaSerializablePersister(File dumpFile) {
        this.dumpFile = dumpFile;
    }
}
