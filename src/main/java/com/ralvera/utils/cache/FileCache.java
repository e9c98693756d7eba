package com.ralvera.utils.cache;

import java.io.File;

/**
 * Files kept under one root directory, each at the path its key maps to.
 */
public abstract class FileCache<K> {
    private final File cacheRoot;

    protected FileCache(File cacheRoot) {
        this.cacheRoot = cacheRoot;
    }

    protected abstract String pathForKey(K key);

    public File getFileFor(K key) {
        return new File(cacheRoot, pathForKey(key));
    }
}
