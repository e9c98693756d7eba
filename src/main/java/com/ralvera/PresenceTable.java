/*
 * Stores presences per bare JID as sorted sets of per-instance presences in an observable map,
 * with observers hooked to that map. storePresence merges each incoming presence with the stored
 * ones. An Away or Offline update inherits the earliest matching away or offline timestamp. A
 * presence with an instance id replaces that instance's entry, and one without an id is merged
 * into every entry that has an id. getPresences reads a snapshot, and getPresence returns the
 * greatest entry or the empty presence.
 */
package com.ralvera;

import com.google.common.base.Preconditions;
import com.ralvera.utils.observers.Observer;
import com.google.common.base.Predicate;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Ordering;
import com.ralvera.client.presence.InstancePresence;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores presences and notifies when it get new relevant data.
 *
 */
public class PresenceTable implements Observable<PresenceTable> {
    private static final Logger LOG = LoggerFactory.getLogger(PresenceTable.class);
    /**
     * Shared result for JIDs with no entries.
     */
    private static final ImmutableSortedSet<InstancePresence> EMPTY = ImmutableSortedSet.of();
    private static final PresenceMerger presenceMerger = new PresenceMerger();
    /**
     * storePresence updates the map inside its read callback, while getPresences reads its
     * snapshot.
     */
    private final ObservableCollections.ObservableMap<String, ImmutableSortedSet<InstancePresence>> presenceMap = ObservableCollections.observableMap(new HashMap<String, ImmutableSortedSet<InstancePresence>>());
    private final ObservableDelegate<PresenceTable, Object> observable = new ObservableDelegate<PresenceTable, Object>(this).observe(presenceMap);
    public final PresenceConverter converter;

    public PresenceTable(PresenceConverter converter) {
        this.converter = Preconditions.checkNotNull(converter);
    }

    /**
     * Only Away and Offline updates are changed. The first stored presence in set order that is
     * itself away or offline, has a timestamp, and shares the update's instance id or has none, is
     * handed to resolveFrom, which keeps the earlier timestamp. Any other type is returned
     * unchanged.
     */
    public static InstancePresence resolveAway(final InstancePresence updatedPresence, Iterable<InstancePresence> presences) {
        if (updatedPresence.getType() == InstancePresence.Type.Offline || updatedPresence.getType() == InstancePresence.Type.Away) {
            Predicate<InstancePresence> idPresence = Predicates.compose(Predicates.equalTo(updatedPresence.instanceId), InstancePresence.instanceIdFunction);
            Predicate<InstancePresence> timestampPresent = Predicates.compose(OptionalUtils.isPresentPredicate, InstancePresence.timestampFunction);

            FluentIterable<InstancePresence> fluent = FluentIterable.from(presences);
            FluentPredicate<InstancePresence> predicate = FluentPredicate.of(InstancePresence.hasType(InstancePresence.Type.Away))
                        .or(InstancePresence.hasType(InstancePresence.Type.Offline))
                        .and(FluentPredicate.of(idPresence).or(Predicates.not(InstancePresence.hasInstanceIdPredicate)))
                        .and(timestampPresent);
            Optional<InstancePresence> optional = CollectionUtils.tryFind(fluent, predicate);
            return resolveFrom(updatedPresence, optional);
        } else {
            return updatedPresence;
        }
    }

    /**
     * If nothing was found, or the found presence has no timestamp, the source comes back
     * unchanged. Example: stored Away at 100, update Offline at 250; the result is Offline at 100,
     * so the away-since time survives the type change.
     */
    private static InstancePresence resolveFrom(@NonNull InstancePresence srcPresence, Optional<InstancePresence> foundPresence) {
        if (srcPresence.getType() == InstancePresence.Type.Offline || srcPresence.getType() == InstancePresence.Type.Away) {
            return OptionalUtils.flatMapOptional(foundPresence, InstancePresence.timestampFunction)
                        .transform(FunctionCombinators.bindSecond(FunctionCombinators.orderingMin(Ordering.<UnixTime>natural()), srcPresence.timestamp))
                        .transform(FunctionCombinators.bindFirst(InstancePresence.timestampUpdater, srcPresence))
                        .or(srcPresence);
        } else {
            return srcPresence;
        }
    }

    public InstancePresence getPresence(String bareJID) {
        Preconditions.checkNotNull(bareJID, "bareJID can't be null");
        final InstancePresence presence;
        try {
            // last() on an empty sorted set throws NoSuchElementException, which is turned into
            // the empty presence. Otherwise the result is the greatest entry by InstancePresence's
            // natural order.
            presence = getPresences(bareJID).last();
        } catch (NoSuchElementException ignored) {
            return InstancePresence.empty;
        }
        return presence;
    }

    public final void storePresence(final String jid, final InstancePresence presence) {
        // JIDs ending in "room" are refused with IllegalArgumentException.
        Preconditions.checkArgument(!StringUtils2.endsWith(jid, "room"));

        Preconditions.checkNotNull(jid, "bareJID can't be null");
        Preconditions.checkNotNull(presence);

        presenceMap.read(new Function<Map<String, ImmutableSortedSet<InstancePresence>>, Void>() {
            @Override
            public final Void apply(@Nonnull Map<String, ImmutableSortedSet<InstancePresence>> presenceMap) {
                LOG.debug("Storing presence from {}: {}", jid, presence);
                // A JID with no entry starts from the empty set.
                ImmutableSortedSet<InstancePresence> presences = Optional.fromNullable(presenceMap.get(jid))
                        .or(EMPTY);

                InstancePresence resolved = resolveAway(presence, presences);

                ImmutableSortedSet<InstancePresence> presenceSet;
                // With an instance id: entries that have an id are kept, except the old entry for
                // this id, and the resolved presence is added. Entries without an id are dropped.
                if (StringUtils2.isNotEmpty(resolved.instanceId)) {
                    presenceSet = ImmutableSortedSet.<InstancePresence>naturalOrder()
                            .addAll(CollectionUtils.filter(presences, Predicates.and(
                                    Predicates.not(Predicates.compose(Predicates.equalTo(resolved.instanceId), InstancePresence.instanceIdFunction)),
                                    InstancePresence.hasInstanceIdPredicate)))
                            .add(resolved)
                            .build();
                } else {
                    // Without an id: each entry that has an id goes through presenceMerger with
                    // the resolved presence, so Away or Offline entries take the earlier of the
                    // two timestamps. Entries without an id are dropped.
                    FluentIterable<InstancePresence> fluent = FluentIterable.from(presences)
                            .filter(InstancePresence.hasInstanceIdPredicate)
                            .transform(FunctionCombinators.bindSecond(presenceMerger, resolved));
                    presenceSet = ImmutableSortedSet.copyOf(Ordering.natural(), fluent);
                    // The presence without an id is stored itself only when no entry with an id
                    // exists.
                    if (presenceSet.isEmpty()) {
                        presenceSet = ImmutableSortedSet.of(resolved);
                    }
                }
                LOG.debug("New presence for JID {} : {}", jid, resolved);
                LOG.debug("Resulting presence set for JID {} : {}", jid, presenceSet);
                // The whole immutable set is replaced, so a set already handed to a reader never
                // changes.
                presenceMap.put(jid, presenceSet);
                return GeneralUtils.nullVoid;
            }
        });
    }

    @Override
    public boolean addObserver(Observer<? super PresenceTable> observer) {
        return observable.addObserver(observer);
    }

    public ImmutableSortedSet<InstancePresence> getPresences(String bareJID) {
        Preconditions.checkNotNull(bareJID, "bareJID can't be null");
        // Reads the snapshot rather than the live map.
        return Optional.fromNullable(presenceMap.snapshot.get(bareJID)).or(EMPTY);
    }

    @Override
    public void notifyObservers() {
        observable.notifyObservers();
    }

    @Override
    public boolean removeObserver(Observer<? super PresenceTable> observer) {
        return observable.removeObserver(observer);
    }

    /**
     * Treats the second presence as the found one, so the first takes the earlier timestamp when
     * both are away or offline.
     */
    static final class PresenceMerger implements BinaryFunction<InstancePresence, InstancePresence, InstancePresence> {
        private PresenceMerger() {
        }

        @Override
        public final InstancePresence apply2(InstancePresence first, InstancePresence second) {
            return resolveFrom(first, Optional.of(second));
        }
    }
}
