/*
 * Defers putting one upload's progress future into a MessageSource's cache until compute runs;
 * compute returns the map's put result, the previously stored future or null.
 */
package com.ralvera;

final class CachePutSupplier extends ValueSupplier<Object> {
    final MessageSource source;
    final UploadSource key;
    final ProgressFuture<FullAttachment> value;

    CachePutSupplier(MessageSource source, UploadSource key, ProgressFuture<FullAttachment> value) {
        this.source = source;
        this.key = key;
        this.value = value;
    }

    @Override
    public final Object compute() {
        return source.cache.put(key, value);
    }
}
