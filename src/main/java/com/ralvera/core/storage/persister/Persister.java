/*
 * Declares the operations a store of T items offers: restore, overwrite, partial update or
 * removal, and cleanup.
 */
package com.ralvera.core.storage.persister;

public interface Persister<T> {
    public Iterable<T> restore();
    public void overwrite(Iterable<? extends T> data);

    public void putUpdate(Iterable<? extends T> data);
    public void remove(Iterable<? extends T> data);

    public void cleanup();
}
