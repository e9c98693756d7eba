/*
 * Buffers tracks that still have to be sent. Adds and reads both run through one
 * SynchronizedExecutor. Reading drains the buffer: getUnsentTracks returns the collected set and
 * leaves the buffer empty.
 */
package com.ralvera;

import com.google.common.collect.ImmutableSet;
import com.ralvera.client.media.MediaItem;

import java.beans.ConstructorProperties;
import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnsentTracks {

    private static final Logger LOG = LoggerFactory.getLogger(UnsentTracks.class);
    private final SynchronizedExecutor tracksSyncer = SynchronizedExecutor.create();
    private final ValueSupplier<Set<MediaItem>> unsentSource = new UnsentTracksSource();
    /**
     * Always an immutable set, replaced as a whole by both tasks.
     */
    ImmutableSet<MediaItem> unsentTracks = ImmutableSet.of();

    public final Set<MediaItem> getUnsentTracks() {
        return tracksSyncer.call(this.unsentSource);
    }

    public final void addUnsentTracks(final Collection<MediaItem> items) {
        tracksSyncer.run(new AddUnsentTracksTask(items));
    }

    final class AddUnsentTracksTask implements Runnable {
        private final Collection<MediaItem> items;

        @ConstructorProperties("items")
        public AddUnsentTracksTask(final Collection<MediaItem> items) {
            this.items = items;
        }
        @Override
        public final void run() {
            LOG.info("Going to add {} items to unsent tracks set", items.size());
            // Merging through a hash set drops duplicates by equals/hashCode. For example, {a, b}
            // plus [b, c] becomes {a, b, c}, logged as 2 items added and then 3 in total.
            final Set<MediaItem> allItems = ArrayUtils.newHashSet(this.items);
            allItems.addAll(unsentTracks);
            LOG.info("Total have {} items in unsent tracks set", allItems.size());
            unsentTracks = ImmutableSet.copyOf(allItems);
        }
    }

    final class UnsentTracksSource extends ValueSupplier<Set<MediaItem>> {
        private UnsentTracksSource() {
        }

        @Override
        public final Set<MediaItem> compute() {
            // Hands out the old set and resets to empty, so a second call with no adds in between
            // returns an empty set.
            final ImmutableSet<MediaItem> items = UnsentTracks.this.unsentTracks;
            UnsentTracks.this.unsentTracks = ImmutableSet.of();
            return items;
        }
    }
}
