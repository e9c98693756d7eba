/*
 * Stores a Contact2.Overlay as JSON text using the plain-class form of JSONPersister, through one
 * shared instance.
 */
package com.ralvera.core.db.persister;

import com.ralvera.Contact2;

public final class OverlayPersister extends JSONPersister {

    private static final OverlayPersister INSTANCE = new OverlayPersister();

    private OverlayPersister() {
        super(Contact2.Overlay.class);
    }

    public static OverlayPersister getSingleton() {
        return INSTANCE;
    }
}
