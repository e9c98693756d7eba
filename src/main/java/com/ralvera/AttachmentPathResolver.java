package com.ralvera;

import java.io.File;

/** Resolves to local filesystem path of local storage for specified attachment. */
public interface AttachmentPathResolver {
    /**
     * Must return the same path for the same attachment every call, because cache hits depend on
     * it.
     */
    File resolvePath(final CacheDirectories storageDirs, final Attachment2 attachment);
}
