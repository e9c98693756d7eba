/*
 * Defines an archive that sets, clears and queries an archived flag for each item; EMPTY_PREDICATE
 * applies isEmpty to an archive so Guava filters can select archives.
 */
package com.ralvera;

import javax.annotation.Nonnull;
import com.google.common.base.Predicate;

public interface Archivable<T> {

    Predicate<Archivable> EMPTY_PREDICATE = new Predicate<Archivable>() {
        @Override
        public final boolean apply(@Nonnull Archivable archivable) {
            return archivable.isEmpty();
        }
    };

    boolean isArchived(T item);

    void archive(T item);

    void unarchive(T item);

    boolean isEmpty();
}
