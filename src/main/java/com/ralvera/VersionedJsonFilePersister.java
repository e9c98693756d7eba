/*
 * Keeps a gzip-compressed JSON file of keyed values, written as an object with a "version" string
 * and a "data" array, plus a map from key to value that mirrors it. Every operation runs its body
 * through map.read and changes the Map it receives. readAll refills the map from the file,
 * replaceAll refills it from the arguments, createOrUpdate and delete change single keys, and each
 * write then saves all of the map's values. Because the file is rebuilt from the map, the map must
 * first be filled by readAll or replaceAll; otherwise createOrUpdate and delete replace the file
 * with only what the map holds.
 */
package com.ralvera;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;

public class VersionedJsonFilePersister<K, T extends Identifiable<K>> implements Persister<T> {
    private static final Logger logger = LoggerFactory.getLogger(VersionedJsonFilePersister.class);
    private static final ObjectMapper mapper = JacksonMapperHolder.getMapper();
    private final File file;
    private final Class<? extends T> type;
    private final ObservableCollections.ObservableImmutableMap<K,T> map = ObservableCollections.observableImmutableMap(new HashMap<K, T>());

    public VersionedJsonFilePersister(File file, Class<? extends T> type) {
        this.file = file;
        this.type = type;
    }

    public static final class VersionedData<T> {
        @JsonProperty("version")
        private final String version;
        @JsonProperty("data")
        final Iterable<? extends T> data;

        public VersionedData(String version, Iterable<? extends T> data) {
            this.version = version;
            this.data = data;
        }
    }

    /**
     * When "data" is missing or not an array the result is an empty list. A missing "version" reads
     * as "2.1".
     */
    private static VersionedData parseVersioned(JsonNode root, ObjectMapper mapper, Class type) throws JsonProcessingException {
        // Example: {"data":[x,y]} with no "version" gives version "2.1" and two parsed entries;
        // {"version":"3","data":{}} gives version "3" and an empty list.
        JsonNode versionNode = root.get("version");
        String version = versionNode == null ? "2.1" : versionNode.asText("2.1");
        // path returns a missing node instead of null, so an absent "data" fails isArray rather
        // than throwing.
        JsonNode data = root.path("data");
        final ImmutableList.Builder builder = ImmutableList.builder();
        if(data.isArray()) {
            for(JsonNode entry : data) {
                // One entry that does not convert throws JsonProcessingException and fails the
                // whole read, not only that entry.
                builder.add(mapper.treeToValue(entry, type));
            }
        }
        return new VersionedData(version, builder.build());
    }

    private static Optional readFile(File file, Class classType) {
        FileInputStream fis = null;
        GZIPInputStream gzis = null;
        try {
            fis = new FileInputStream(file);
            gzis = new GZIPInputStream(fis);
            JsonNode root = mapper.readTree(gzis);
            // Only the data is kept; the version parsed with it is not checked here.
            return Optional.of(CollectionUtils.transform(parseVersioned(root, mapper, classType).data, Functions.identity()));

        } catch (FileNotFoundException ignored) {
            return Optional.absent();
        } catch (JsonProcessingException e) {
            logger.error("Failed to parse JSON from file {} due to exception: {}", file, GeneralUtils.describeThrowable(e));
            return Optional.absent();
        } catch (IOException ex) {
            logger.error("Failed to read from cache file {} due to exception: {}", file, GeneralUtils.describeThrowable(ex));
            return Optional.absent();
        } finally {
            Closeables.closeQuietly(fis);
            Closeables.closeQuietly(gzis);
        }
    }

    @Override public final Iterable<T> readAll() {
        return map.read(new Function<Map<K, T>, Iterable<T>>() {
            @Override public final Iterable<T> apply(@Nonnull Map<K, T> input) {
                // A missing, unparseable or unreadable file all give an empty list here, and the
                // map is then cleared to match.
                Iterable<T> data = (Iterable<T>) readFile(file, type).or(Collections.<T>emptyList());
                input.clear();
                // Builds the map from the keys of data zipped with data itself, so each key points
                // back to its own value.
                input.putAll(CollectionUtils2.zipToMap(CollectionUtils.transform(data, FunctionCombinators.<K, T>idFunction()), data));
                return data;
            }});
    }

    @Override public final void replaceAll(final Iterable<? extends T> objects) {
        map.read(new Function<Map<K, T>, Void>() {
              @Override public final Void apply(@Nonnull Map<K, T> input) {
                  // The map is replaced before the file is written, so a failed write still leaves
                  // the map on the new values.
                  input.clear();
                  input.putAll(CollectionUtils2.zipToMap(CollectionUtils.transform(objects, FunctionCombinators.<K, T>idFunction()), objects));
                  FileOutputStream fos = null;
                  GZIPOutputStream gzos = null;
                  try {
                      fos = new FileOutputStream(file);
                      gzos = new GZIPOutputStream(fos);
                      // input.values() is written instead of objects, so several objects with one
                      // key end up as a single entry in the file.
                      mapper.writeValue(gzos, new VersionedData("2.1", input.values()));
                  } catch (IOException e) {
                      logger.error("Failed to write to cache due to exception: ", e);
                  } finally {
                      Closeables.closeQuietly(fos);
                      Closeables.closeQuietly(gzos);
                  }
              return GeneralUtils.nullVoid;
          }});
    }

    @Override public final void clear() {
        map.read(new Function<Map<K, T>, Void>() {
            @Override public final Void apply(@Nonnull Map<K, T> input) {
                input.clear();
                // After this, readAll finds no file and returns an empty list.
                FileUtils.delete(file);
                return GeneralUtils.nullVoid;
            }});
    }

    @Override public final void createOrUpdate(final Iterable<? extends T> objects) {
        map.read(new Function<Map<K, T>, Void>() {
              @Override public final Void apply(@Nonnull Map<K, T> input) {
                  // Objects whose key is already present replace the old value, the rest are
                  // added, and the whole map is then written out.
                  input.putAll(CollectionUtils2.zipToMap(CollectionUtils.transform(objects, FunctionCombinators.<K, T>idFunction()), objects));
                  FileOutputStream fos = null;
                  GZIPOutputStream gzos = null;
                  try {
                      fos = new FileOutputStream(file);
                      gzos = new GZIPOutputStream(fos);
                      mapper.writeValue(gzos, new VersionedData("2.1", input.values()));
                  } catch (IOException e) {
                      logger.error("Failed to write to cache due to exception: ", e);
                  } finally {
                      Closeables.closeQuietly(fos);
                      Closeables.closeQuietly(gzos);
                  }
                  return GeneralUtils.nullVoid;
        }});
    }

    @Override public final void delete(final Iterable<? extends T> objects) {
        map.read(new Function<Map<K, T>, Void>() {
                  @Override public final Void apply(@Nonnull Map<K, T> input) {
                      // Objects are matched by key only, so a stale copy still removes the current
                      // value; a key not in the map changes nothing, yet the file is still
                      // rewritten.
                      for(K key : CollectionUtils.transform(objects, FunctionCombinators.<K, T>idFunction())) input.remove(key);
                      FileOutputStream fos = null;
                      GZIPOutputStream gzos = null;
                      try {
                          fos = new FileOutputStream(file);
                          gzos = new GZIPOutputStream(fos);
                          mapper.writeValue(gzos, new VersionedData("2.1", input.values()));
                      } catch (IOException e) {
                          logger.error("Failed to write to cache due to exception: ", e);
                      } finally {
                          Closeables.closeQuietly(fos);
                          Closeables.closeQuietly(gzos);
                      }
                      return GeneralUtils.nullVoid;
              }});
    }
}
