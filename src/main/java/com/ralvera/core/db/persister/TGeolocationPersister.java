package com.ralvera.core.db.persister;

import com.ralvera.Geolocation;

/**
 * Stores a Geolocation as JSON text through the plain class form.
 */
public final class TGeolocationPersister extends JSONPersister {
    private static final TGeolocationPersister INSTANCE = new TGeolocationPersister();

    private TGeolocationPersister() {
        super(Geolocation.class);
    }

    public static TGeolocationPersister getSingleton() {
        return INSTANCE;
    }
}
