/*
 * Stores a List<Long> as a JSON array through IterableJSONPersister, using one shared instance.
 * The type reference is created once per instance and makes the elements read back as Long values.
 */
package com.ralvera.core.db.persister;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

public final class MovieIDPersister extends IterableJSONPersister<List<Long>> {

    private static final MovieIDPersister INSTANCE = new MovieIDPersister();

    private final TypeReference<List<Long>> typeReference = new TypeReference<List<Long>>() {
    };

    private MovieIDPersister() {

    }

    public static MovieIDPersister getSingleton() {
        return INSTANCE;
    }

    @Override
    protected final TypeReference<List<Long>> typeReference() {
        return typeReference;
    }
}
