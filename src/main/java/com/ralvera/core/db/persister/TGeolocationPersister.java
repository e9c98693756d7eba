package com.ralvera.core.db.persister;

import com.ralvera.GeoLocation2;

/**
 * Stores a GeoLocation2 as JSON text through the plain class form.
 */
public final class TGeolocationPersister extends JSONPersister {
    private static final TGeolocationPersister INSTANCE = new TGeolocationPersister();

    private TGeolocationPersister() {
        super(GeoLocation2.class);
    }

    public static TGeolocationPersister getSingleton() {
        return INSTANCE;
    }
}
