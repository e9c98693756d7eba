/*
 * Saves a collection of values to one gzip-compressed JSON file and reads it back, using the
 * object mapper shared with API requests. The element class given at construction fixes the
 * collection type that JSON is deserialized into. restore returns an empty list when the file is
 * missing or unreadable. persist logs write errors and goes on, and cleanup deletes the file. Each
 * call opens and closes its own streams, and the instance holds nothing but the file and the type.
 */
package com.ralvera.android.app;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralvera.core.protocol.request.ApiRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple JSON persistent store
 */
public class JSONPersistentStore<T> {
    private static final Logger log = LoggerFactory.getLogger(JSONPersistentStore.class);
    private static final ObjectMapper OBJECT_MAPPER = ApiRequest.getObjectMapper();

    private final JavaType serializedType;
    private final File file;

    public JSONPersistentStore(File file, Class<? extends T> type) {
        this.file = file;
        // Builds a Collection-of-element type so Jackson deserializes each array entry as the
        // given class rather than a generic map.
        this.serializedType = OBJECT_MAPPER.getTypeFactory().constructCollectionType(Collection.class, type);
    }

    public static <T> JSONPersistentStore<T> of(File file, Class<? extends T> type) {
        return new JSONPersistentStore<T>(file, type);
    }

    @SuppressWarnings("unchecked")
    public Collection<T> restore() {
        FileInputStream fileInput = null;
        GZIPInputStream gzipInput = null;

        try {
            fileInput = new FileInputStream(file);
            // The gzip constructor reads the header at once, so a file that is not gzip fails here
            // with an IOException and restore yields an empty list.
            gzipInput = new GZIPInputStream(fileInput);

            return OBJECT_MAPPER.readValue(gzipInput, serializedType);
        } catch (FileNotFoundException ignored) {
            log.warn("File {} not found, nothing to read.", file.getAbsolutePath());
            return Collections.emptyList();
        } catch (IOException ex) {
            log.error("Failed to read from cache due to exception: ", ex);
            return Collections.emptyList();
        } finally {
            // closeQuietly ignores null streams and close errors, so this is harmless when opening
            // failed part way.
            IOUtils.closeQuietly(fileInput);
            IOUtils.closeQuietly(gzipInput);
        }
    }

    public void persist(Collection<T> values) {
        FileOutputStream fileOutput = null;
        GZIPOutputStream gzipOutput = null;

        try {
            // Opening truncates any earlier contents, so the old data is already gone if
            // serialization then fails.
            fileOutput = new FileOutputStream(file);
            gzipOutput = new GZIPOutputStream(fileOutput);

            OBJECT_MAPPER.writeValue(gzipOutput, values);
        } catch (IOException ex) {
            log.error("Failed to write to cache due to exception: ", ex);
        } finally {
            IOUtils.closeQuietly(fileOutput);
            IOUtils.closeQuietly(gzipOutput);
        }
    }

    public void cleanup() {
        // deleteQuietly does not throw, even when the file is absent; afterwards restore returns
        // an empty list.
        FileUtils.deleteQuietly(file);
    }

}
