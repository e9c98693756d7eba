/*
 * Keeps a whole collection of elements as one gzip-compressed JSON document in a single file. The
 * constructor builds a Jackson collection type from the element class so restore can turn the file
 * back into typed elements; overwrite serializes the given iterable and replaces the file, and
 * cleanup deletes it. Read and write errors are logged or turned into an empty result instead of
 * being thrown, so callers see an empty collection when nothing usable is stored.
 */
package com.ralvera.core.storage.persister;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralvera.core.protocol.request.ApiRequest;
import com.ralvera.utils.CodeStyle;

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
 * Data persister which uses json format to store elements
 * @param <T> persisted data type
 */
public class JSONPersister<T> implements Persister<T> {
    private static final Logger log = LoggerFactory.getLogger(JSONPersister.class);

    /**
     * Mapper shared with ApiRequest, so stored elements follow that class's JSON configuration.
     */
    private static final ObjectMapper OBJECT_MAPPER = ApiRequest.getObjectMapper();

    private final File file;
    /**
     * Collection type whose content type is the element class; for Foo.class the file is read as a
     * Collection of Foo, so restore yields Foo objects rather than generic maps.
     */
    private final JavaType serializedType;

    /**
     * Creates new persister
     * @param file file where to store data. If file doesn't exists - it will be created when use data will be put
     * @param aClass class of stored elements
     * @param <T> stored data type
     * @return persister
     */
    public static <T> JSONPersister<T> of(File file, Class<? extends T> aClass) {
        return new JSONPersister<T>(file, aClass);
    }

    public JSONPersister(File file, Class<? extends T> aClass) {
        this.file = file;
        this.serializedType = OBJECT_MAPPER.getTypeFactory().constructCollectionType(Collection.class, aClass);
    }

    @Override
    public Iterable<T> restore() {
        FileInputStream stream = null;
        GZIPInputStream gzipStream = null;

        try {
            // A missing file throws FileNotFoundException here, which is handled below as the
            // ordinary nothing-stored-yet case.
            stream = new FileInputStream(file);
            gzipStream = new GZIPInputStream(stream);

            return OBJECT_MAPPER.readValue(gzipStream, serializedType);
        } catch (FileNotFoundException ex) {
            // No file means no stored data, so an empty list is returned without logging.
            return Collections.emptyList();
        } catch (IOException ex) {
            // Non-gzip or malformed content ends here and is also treated as empty.
            log.error("Failed to read from cache due to exception: ", ex);
            return Collections.emptyList();
        } finally {
            // Either stream may still be null if opening failed; closeQuietly accepts null and
            // swallows close errors.
            IOUtils.closeQuietly(stream);
            IOUtils.closeQuietly(gzipStream);
        }
    }

    @Override
    public void overwrite(Iterable<? extends T> data) {
        FileOutputStream stream = null;
        GZIPOutputStream output = null;

        try {
            // Opening truncates or creates the file, so earlier contents are gone even if
            // serialization then fails.
            stream = new FileOutputStream(file);
            output = new GZIPOutputStream(stream);
            OBJECT_MAPPER.writeValue(output, data);
        } catch (IOException ex) {
            // The failure is only logged; the caller gets no signal.
            log.error("Failed to write to cache due to exception: ", ex);
        } finally {
            IOUtils.closeQuietly(stream);
            IOUtils.closeQuietly(output);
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
    public void cleanup() {
        // Deletes the file, with no error if it is absent or cannot be removed.
        FileUtils.deleteQuietly(file);
    }


}
