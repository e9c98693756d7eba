/*
 * Stores a Set as JSON text using the plain-class form of JSONPersister, so its elements read back
 * with Jackson's default types.
 */
package com.ralvera.core.db.persister;

import java.util.Set;

/**
 * Persister that stores Set as JSON
 */
public final class SetPersister extends JSONPersister {

    private static final SetPersister INSTANCE = new SetPersister();

    private SetPersister() {
        super(Set.class);
    }

    public static SetPersister getSingleton() {
        return INSTANCE;
    }
}
