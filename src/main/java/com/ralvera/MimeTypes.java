/*
 * Maps file extensions to MIME types and back, using one fixed table. It also creates cache file
 * paths in a fresh random subdirectory of the client cache. Both maps are immutable and are built
 * once in static initializers from the same ordered list. The class has only static members.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Predicate;

public final class MimeTypes {
    private static final Logger LOG = LoggerFactory.getLogger(MimeTypes.class);

    /**
     * Checks whether a file name's extension is in the table.
     */
    public static final Predicate<String> IS_KNOWN_FILE_NAME = new Predicate<String>() {
        @Override
        public boolean apply(@Nullable String input) {
            return isKnownFileName(input);
        }
    };

    /**
     * fileName must be a bare name; it is placed inside the new subdirectory.
     */
    public static File getCacheFile(WiperClientApi wiperClientApi, String fileName /* No path information here! */ ) {
        File parentDir = wiperClientApi.getClientStore().getDirectories().getCacheDir();
        // If the random subdirectory cannot be ensured, the file is placed directly in the cache
        // directory.
        File cacheDir = GeneralUtils.ensureDirectory(new File(parentDir, FlakeId.random().toString())).or(parentDir);
        File cacheFile = new File(cacheDir, fileName);

        LOG.debug("Created cache file: {}", cacheFile.getAbsolutePath());

        return cacheFile;
    }

    private MimeTypes() {
        // Instantiation always fails, even through reflection.
        throw Exceptions.unsupported("STUB!");
    }

    /**
     * List order matters for the reverse map. When several extensions share a type, the last one
     * listed wins there.
     */
    private static final List<ImmutablePair<String, String>> MIME_TYPES =
            new ImmutableList.Builder<ImmutablePair<String, String>>()
            .add(ImmutablePair.of("jpeg", "image/jpeg"))
            .add(ImmutablePair.of("jpg", "image/jpeg"))
            .add(ImmutablePair.of("png", "image/png"))
            .add(ImmutablePair.of("gif", "image/gif"))
            .add(ImmutablePair.of("bmp", "image/bmp"))
            .add(ImmutablePair.of("mpeg", "video/mpeg"))
            .add(ImmutablePair.of("mpg", "video/mpeg"))
            .add(ImmutablePair.of("mp4", "video/mp4"))
            .add(ImmutablePair.of("m4v", "video/mp4"))
            .add(ImmutablePair.of("3gp", "video/3gpp"))
            .add(ImmutablePair.of("3gpp", "video/3gpp"))
            .add(ImmutablePair.of("3g2", "video/3gpp2"))
            .add(ImmutablePair.of("3gpp2", "video/3gpp2"))
            .add(ImmutablePair.of("mkv", "video/x-matroska"))
            .add(ImmutablePair.of("webm", "video/webm"))
            .add(ImmutablePair.of("ts", "video/mp2ts"))
            .add(ImmutablePair.of("avi", "video/avi"))
            .add(ImmutablePair.of("wmv", "video/x-ms-wmv"))
            .add(ImmutablePair.of("asf", "video/x-ms-asf"))
            .build();

    private static final Map<String, String> EXTENSION_TO_MIME;
    static {
        // The table has no repeated extension, so every pair survives in this map.
        Map<String, String> extensionToMime = Maps.newHashMap();
        for (ImmutablePair<String, String> pair : MIME_TYPES) {
            extensionToMime.put(pair.getKey(), pair.getValue());
        }
        EXTENSION_TO_MIME = ImmutableMap.copyOf(extensionToMime);
    }

    private static final Map<String, String> MIME_TO_EXTENSION;
    static {
        // Duplicate types overwrite earlier entries. So image/jpeg maps to jpg, video/mpeg to mpg,
        // video/mp4 to m4v and video/3gpp to 3gpp.
        Map<String, String> mimeToExtension = Maps.newHashMap();
        for (ImmutablePair<String, String> pair : MIME_TYPES) {
            mimeToExtension.put(pair.getValue(), pair.getKey());
        }
        MIME_TO_EXTENSION = ImmutableMap.copyOf(mimeToExtension);
    }

    public static boolean isKnownFileName(String fileName) {
        // The extension is lowercased first, so "PHOTO.PNG" counts as known.
        return EXTENSION_TO_MIME.containsKey(StringUtils2.toLowerCase(getExtension(fileName)));
    }

    public static String getExtension(String fileName) {
        String extension;
        int i = StringUtils2.indexOfExtension(fileName);
        // A name without an extension yields an empty string, which is in neither map.
        if (i == -1) {
            extension = "";
        } else {
            extension = StringUtils2.substring(fileName, i + 1);
        }
        return extension;
    }

    public static String getMimeType(String extension) {
        String result = EXTENSION_TO_MIME.get(extension);
        return result != null ? result : "*/*";
    }

    public static Optional<String> getExtensionForMime(String mimeType) {
        return Optional.fromNullable(MIME_TO_EXTENSION.get(mimeType));
    }
}
