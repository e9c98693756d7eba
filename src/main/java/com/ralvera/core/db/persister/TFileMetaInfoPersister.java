/*
 * Stores a FileMetaInfo as JSON text in a long-string column, through the plain-class form of
 * JSONPersister and one shared instance.
 */
package com.ralvera.core.db.persister;

import com.ralvera.FileMetaInfo;

public final class TFileMetaInfoPersister extends JSONPersister {
    private static final TFileMetaInfoPersister INSTANCE = new TFileMetaInfoPersister();

    private TFileMetaInfoPersister() {
        super(FileMetaInfo.class);
    }

    public static TFileMetaInfoPersister getSingleton() {
        return INSTANCE;
    }
}
