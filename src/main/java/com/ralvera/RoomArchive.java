/*
 * Keeps the group room list with archived rooms hidden, and stores the archive flags. Each room's
 * flag is a LocalRoomInfo keyed by FlakeId in a LocalRoomInfoStore. Updates from the room store or
 * the flag store pass through RoomArchiveMapper into a cached sorted list of unarchived rooms.
 * Paging reads that list, while isEmpty and getArchivedRooms scan the room store directly. A new
 * room message or a deletion event clears the room's archive flag. Unlike ContactArchive, rooms
 * are filtered only by the archive flag.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.client.contact.status.ConversationStatus;
import com.ralvera.client.groupchat.message.RoomMessage;

import java.util.Iterator;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.ImmutablePair;

public final class RoomArchive implements Archivable<RoomChat>, PagedIterable<RoomChat, RoomArchive> {

    /**
     * Iterated as the set of all rooms; leaving a room also goes through it.
     */
    private final AccountStore2 roomStore;
    private final LocalRoomInfoStore archiveStore;

    /**
     * Reads archiveStore on each call, so filters follow the current flags.
     */
    private final Predicate<FlakeId> archivedPredicate = new Predicate<FlakeId>() {
        @Override public final boolean apply(FlakeId id) { return isArchivedById(id); }
    };

    /**
     * Maps a room to its id with roomIdFunction, then asks archivedPredicate.
     */
    private final Predicate<RoomChat> archivedFilter = Predicates.compose(archivedPredicate, RoomChat.roomIdFunction);

    private static final Ordering<RoomChat> ORDERING = Ordering.natural();

    /**
     * Cached visible list; empty until the first combined update.
     */
    private final ObservableValue2<ImmutableList<RoomChat>> rooms;
    private final ObservableDelegate<RoomArchive, Object> observers = new ObservableDelegate<RoomArchive, Object>(this);

    public RoomArchive(AccountStore2 roomStore, ClientComponent component) {
        this.rooms = ObservableValue2.create( ImmutableList.<RoomChat>of() );
        this.roomStore = Checks.notNull(roomStore);
        this.archiveStore = new LocalRoomInfoStore(component);
        // One listener object serves both the room message and room deletion registrations.
        final RoomMessageListener listener = new RoomMessageListener();

        final ObservableCombiner.Combined<AccountStore2, LocalRoomInfoStore> combined = ObservableCombiner.combine(this.roomStore, this.archiveStore);
        // On each combined update, writes RoomArchiveMapper's result into rooms. This observer is
        // added before the archive's own observers.
        combined.addObserver(
            Observables.updating(rooms).with( new RoomArchiveMapper() )
        );
        // The archive's observers hear each recompute, also one that leaves an equal list (only a room's content changed).
        combined.addObserver(observers);

        this.roomStore.addRoomListener(listener);
        this.roomStore.addDeletionListener(listener);
    }

    /**
     * True when no room is archived (the archived groups screen has nothing left to show). Reads
     * the room store directly, not the cached list.
     */
    @Override
    public final boolean isEmpty() {
        return archivedRooms().isEmpty();
    }

    @Override
    public final RoomChat getItem(int i) {
        // Positional read from the cached list; an index out of range makes Iterables.get throw
        // IndexOutOfBoundsException.
        return Iterables.get(rooms.value, i);
    }

    @Override
    public final int getItemCount() {
        // Size of the cached unarchived list, not of the archived rooms.
        return Iterables.size(rooms.value);
    }

    @Override
    public final Iterator<RoomChat> iterator() {
        return rooms.value.iterator();
    }

    @Override
    public final boolean addObserver(Observer<? super RoomArchive> observer) {
        return observers.addObserver(observer);
    }

    @Override
    public final void notifyObservers() {
        observers.notifyObservers();
    }

    @Override
    public final boolean removeObserver(Observer<? super RoomArchive> observer) {
        return observers.removeObserver(observer);
    }

    /**
     * The room applies the status on its own serial executor, so it is applied after this method
     * returns.
     */
    public final void setStatus(final RoomChat room, final ConversationStatus status) {
        // Only forwards the status to the room; archive flags are not changed.
        room.setConversationStatus(status);
    }

    public final boolean isRoomArchived(RoomChat room) {
        return isArchivedById( room.getID() );
    }

    @Override
    public final void unarchive(RoomChat room) {
        unarchiveRoom(room);
    }

    @Override
    public final void archive(RoomChat room) {
        // The first archive of a room creates its entry, with seen false; later calls reuse the
        // entry and keep its seen flag.
        FlakeId id = room.getID();
        LocalRoomInfo info = archiveStore.get(id);
        if(info == null) {
            archiveStore.addValue( new LocalRoomInfo(id).setArchived(true) );
        } else {
            archiveStore.addValue(info.setArchived(true));
        }
    }

    /** The group's exit: leaves the room on the server, then forgets it here. */
    public final void removeRoom(RoomChat room) {
        // This method changes no archive flag, so any stored LocalRoomInfo for the room stays in
        // archiveStore.
        roomStore.leaveRoom(room);
    }

    @Override
    public final boolean isArchived(RoomChat room) {
        return isRoomArchived(room);
    }

    public final boolean isArchivedById(FlakeId id) {
        LocalRoomInfo info = archiveStore.get(id);
        // A room with no entry becomes an absent Optional, so the predicate never receives null.
        return OptionalUtils.matches(Optional.fromNullable(info), LocalRoomInfo.isArchived);
    }

    /**
     * Rooms never archived have no entry, and nothing is written for them. An existing entry is
     * written back with archived false and its seen flag kept, rather than removed.
     */
    public final void unarchiveRoom(RoomChat room) {
        final FlakeId id = room.getID();
        LocalRoomInfo info = archiveStore.get(id);
        if(info != null) {
            archiveStore.addValue(info.setArchived(false));
        }
    }

    /**
     * The pair's left element is the room store; rooms are dropped only when archived, then sorted
     * by RoomChat's natural order.
     */
    final class RoomArchiveMapper implements Function<Object, ImmutableList<RoomChat>> {

        @Override
        public final ImmutableList<RoomChat> apply(Object pair) {
            return FluentIterable.from((Iterable<RoomChat>) ((ImmutablePair<?, ?>) pair).left)
                .filter( Predicates.not(archivedFilter) ) //skip archived rooms
                .toSortedList(ORDERING);
        }
    }

    /**
     * Linear scan of the room store that returns the first room whose id equals roomId;
     * Objects.equal also handles a null id.
     */
    public final Optional<RoomChat> findRoom(final FlakeId roomId) {
        return Iterables.tryFind(roomStore, new Predicate<RoomChat>() {
            @Override
            public final boolean apply(@Nonnull RoomChat input) {
                return Objects.equal(input.getID(), roomId);
            }
        });
    }

    /**
     * The archived rooms: the archived groups screen's list and the GROUPS tab's archived count.
     */
    public final ImmutableList<RoomChat> getArchivedRooms() {
        return ImmutableList.copyOf( archivedRooms() );
    }

    /**
     * A lazy view over the live room store, evaluated again each time it is iterated.
     */
    private FluentIterable<RoomChat> archivedRooms() {
        return FluentIterable.from(roomStore)
            .filter(archivedFilter);
    }

    /**
     * New messages and deletions both clear the room's archive flag, so any such activity moves an
     * archived room back into the visible list.
     */
    final class RoomMessageListener implements RoomMessageListener2, RoomDeletionListener {

        @Override
        public final void onMessage(RoomChat room, RoomMessage msg) {
            unarchiveRoom(room);
        }

        @Override
        public final void onDeleted(RoomChat room, RoomMessage msg) {
            unarchiveRoom(room);
        }
    }
}
