/*
 * Keeps a whole collection as one gzip-compressed JSON array in a file. readAll decodes it into a
 * Collection of the element type given at construction, replaceAll rewrites the file, and clear
 * deletes it. Per-item createOrUpdate and delete throw, so only whole-file operations work. Read
 * failures are logged and give an empty list, so a missing file, a corrupt one and an empty store
 * all read the same.
 */
package com.ralvera;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonFilePersister<T> implements Persister<T> {
    private static final Logger logger = LoggerFactory.getLogger(JsonFilePersister.class);
    private static final ObjectMapper mapper = JacksonMapperHolder.getMapper();
    private final File file;
    private final JavaType collectionType;

    public JsonFilePersister(File file, Class<? extends T> type) {
        this.file = file;
        // Built once here, so every readAll decodes to a Collection of the element type without
        // rebuilding the JavaType.
        this.collectionType =  mapper.getTypeFactory().constructCollectionType(Collection.class, type);
    }

    @Override public final Iterable<T> readAll() {
        FileInputStream fis = null;
        GZIPInputStream gzis = null;
        try {
            fis = new FileInputStream(file);
            gzis = new GZIPInputStream(fis);
            return mapper.readValue(gzis, collectionType);
        } catch (FileNotFoundException ignored) {
            return Collections.<T>emptyList();
        } catch (IOException ex) {
            logger.error("Failed to read from cache due to exception: ", ex);
            return Collections.<T>emptyList();
        } finally {
            Closeables.closeQuietly(fis);
            Closeables.closeQuietly(gzis);
        }
    }

    @Override public final void replaceAll(Iterable<? extends T> objects) {
        FileOutputStream fos = null;
        GZIPOutputStream gzos = null;
        try {
            // Opening the FileOutputStream truncates the file at once, so a failed write leaves it
            // empty or partial.
            fos = new FileOutputStream(file);
            gzos = new GZIPOutputStream(fos);
            mapper.writeValue(gzos, objects);
        } catch (IOException e) {
            logger.error("Failed to write to cache due to exception: ", e);
        } finally {
            // Jackson's writeValue has already closed both (AUTO_CLOSE_TARGET); if it failed
            // half-way, the gzip stream goes first so its trailer still reaches fos.
            Closeables.closeQuietly(gzos);
            Closeables.closeQuietly(fos);
        }
    }

    @Override public final void clear() {
        FileUtils.delete(file);
    }

    @Override public final void createOrUpdate(Iterable<? extends T> objects) {
        throw new UnsupportedOperationException("JsonFilePersister only replaces the whole file");
    }

    @Override public final void delete(Iterable<? extends T> objects) {
        throw new UnsupportedOperationException("JsonFilePersister only replaces the whole file");
    }
}
