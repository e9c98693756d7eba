/*
 * Stores a MetaInfo as JSON text using the plain-class form of JSONPersister, through one shared
 * instance.
 */
package com.ralvera.core.db.persister;

import com.ralvera.MetaInfo;

public final class TMetaInfoPersister extends JSONPersister {
    private static final TMetaInfoPersister INSTANCE = new TMetaInfoPersister();

    private TMetaInfoPersister() {
        super(MetaInfo.class);
    }

    public static TMetaInfoPersister getSingleton() {
        return INSTANCE;
    }
}
