package com.ralvera;

import javax.annotation.Nonnull;

public interface Archivable<T> {

    /**
     * Shared test for whether an archive has nothing left to show, for filtering or checking
     * archives generically.
     */
    Condition<Archivable> EMPTY_PREDICATE = new Condition<Archivable>() {
        @Override
        public final boolean apply(@Nonnull Archivable archivable) {
            return archivable.isEmpty();
        }
    };

    boolean isArchived(T iterm);

    void archive(T item);

    void unarchive(T item);

    boolean isEmpty();
}
