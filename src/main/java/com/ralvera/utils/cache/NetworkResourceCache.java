package com.ralvera.utils.cache;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;

/**
 * Resources fetched from the network once and then served from their file in a FileCache.
 */
public abstract class NetworkResourceCache<K> {
    private final FileCache<K> fileCache;

    protected NetworkResourceCache(FileCache<K> fileCache) {
        this.fileCache = fileCache;
    }

    /**
     * Downloads the resource of the key into targetFile.
     */
    public abstract ListenableFuture<File> downloadFile(K key, File targetFile);

    /**
     * The cached file when there is one (an already finished future), else its download.
     */
    public ListenableFuture<File> get(K key) {
        File file = fileCache.getFileFor(key);
        if (file.exists()) {
            return Futures.immediateFuture(file);
        }
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        return downloadFile(key, file);
    }
}
