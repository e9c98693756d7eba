/*
 * Stores a Set<RemoteFile> as a JSON array through IterableJSONPersister, using one shared
 * instance. The type reference makes the elements read back as RemoteFile objects rather than
 * generic maps.
 */
package com.ralvera.core.db.persister;

import com.fasterxml.jackson.core.type.TypeReference;
import com.ralvera.RemoteFile;

import java.util.Set;

public class SetTFilePersister extends IterableJSONPersister<Set<RemoteFile>> {
    private static final SetTFilePersister INSTANCE = new SetTFilePersister();

    private final TypeReference<Set<RemoteFile>> typeReference = new TypeReference<Set<RemoteFile>>() {
    };

    /**
     * The constructor is protected, so subclasses can create instances other than the one
     * getSingleton returns.
     */
    protected SetTFilePersister() {
    }

    public static SetTFilePersister getSingleton() {
        return INSTANCE;
    }

    @Override
    public final TypeReference<Set<RemoteFile>> typeReference() {
        return typeReference;
    }
}
