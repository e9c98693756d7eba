/*
 * Stores a TVideoPersonalInfo as JSON text in a long-string column, through the plain-class form
 * of JSONPersister and one shared instance.
 */
package com.ralvera.core.db.persister;

import com.ralvera.core.struct.TVideoPersonalInfo;

public final class TVideoPersonalInfoPersister extends JSONPersister {
    private static final TVideoPersonalInfoPersister INSTANCE = new TVideoPersonalInfoPersister();

    private TVideoPersonalInfoPersister() {
        super(TVideoPersonalInfo.class);
    }

    public static TVideoPersonalInfoPersister getSingleton() {
        return INSTANCE;
    }
}
