/*
 * Maps image URIs to files in a FileCache by hashing the URI string with MD5.
 */
package com.ralvera.android.app.images;

import android.net.Uri;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.ralvera.utils.cache.FileCache;

import java.io.File;

import lombok.SneakyThrows;

public class WWWImagesCache extends FileCache<Uri> {

    public WWWImagesCache(File cacheRoot) {
        super(cacheRoot);
    }

    @Override
    @SneakyThrows
    protected String pathForKey(Uri uri) {
        String uriHashString = Hashing.md5().hashString(uri.toString(), Charsets.UTF_8).toString();

        // The 32-character hex digest becomes five two-character directory levels and a
        // 22-character file name, e.g. a digest starting "a1b2c3d4e5" gives a1/b2/c3/d4/e5/
        // followed by the rest.
        return uriHashString.substring(0, 2) + File.separator +
                uriHashString.substring(2, 4) + File.separator +
                uriHashString.substring(4, 6) + File.separator +
                uriHashString.substring(6, 8) + File.separator +
                uriHashString.substring(8, 10) + File.separator +
                uriHashString.substring(10);
    }
}
