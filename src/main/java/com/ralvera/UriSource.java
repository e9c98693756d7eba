package com.ralvera;

import android.net.Uri;

/**
 * A picked file or content URI with what its provider tells of it: the display name, the file
 * path and the size (null, null and -1 when it tells nothing).
 */
public final class UriSource {
    public final Uri uri;
    public final String name;
    public final String path;
    public final long size;

    public UriSource(final Uri uri, final String name, final String path, final long size) {
        this.uri = Preconditions.checkNotNull(uri);
        this.name = name;
        this.path = path;
        this.size = size;
    }

    @Override
    public String toString() {
        return "UriSource(" + uri + ", " + name + ", " + path + ", " + size + ")";
    }
}
