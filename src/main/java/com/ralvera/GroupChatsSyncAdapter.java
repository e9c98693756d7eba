/*
 * Pulls group-chat changes from the server and folds them into the room source. doSync sends a
 * SelectRoomsRequest with the stored room ids, the highest stored revision and the greatest
 * last-message id. It moves the SyncStateHolder to Synchronizing first, then to Synchronized or
 * Failed when the returned future settles. SyncResultHandler turns each list of the reply's
 * RoomsSummary into partial RoomState values and drops the parts of deleted rooms. It merges the
 * parts per room and into the stored state, unmutes rooms the server no longer lists as muted,
 * then removes the deleted rooms and stores the rest.
 */
package com.ralvera;

import com.ralvera.core.AbstractSyncAdapter;
import com.google.common.base.Predicate;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.core.SyncState;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.ralvera.client.contact.status.ConversationStatus;
import com.ralvera.core.struct.TRoomMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public final class GroupChatsSyncAdapter extends AbstractSyncAdapter
{
	private final RoomCache2 roomSource;
	private final WiperApiProvider apiProvider;
	private final Function<SelectRoomsMessages.RoomsSummary, Void> syncResultHandler = new SyncResultHandler();
	private final ActiveRoomTracker activeRoomTracker;
	private static final Function<List<RoomState>, RoomState> mergeFunction = new MergeRoomsFunction();

	private final SyncStateHolder state;

	public GroupChatsSyncAdapter(final WiperClientApi apiConnection, final RoomCache2 roomSource, final SyncStateHolder state)
	{
		super(apiConnection.getCallbackExecutor());
		this.state = Preconditions.checkNotNull(state);
		this.roomSource = Preconditions.checkNotNull(roomSource);
		this.apiProvider = WiperApiProvider.create(apiConnection);
		this.activeRoomTracker = new ActiveRoomTracker(roomSource);
    }

	@Override
	protected final ListenableFuture<Boolean> doSync()
	{
		// Highest revision over all stored rooms: rooms at revisions 5 and 9 give 9, and when the
		// max yields null the request carries 0.
		final Long revision = Optional.fromNullable(
				CollectionUtils2.max(CollectionUtils.transform(this.roomSource, RoomState.getRevision))
		).or(0L);

		// Ids of the rooms' last messages; presentInstances skips rooms whose last message is
		// absent.
		final Iterable<RoomMessageId> ids = CollectionUtils.transform(Optional.presentInstances(
				CollectionUtils.transform(this.roomSource, RoomState.getLastMessage)
		), TRoomMessage.getID);
		// With no last message in any room the request starts from id 1; otherwise it takes the
		// greatest id in natural order.
		final RoomMessageId lastMessage = Iterables.isEmpty(ids) ? RoomMessageId.fromLong(1L) : (RoomMessageId) Ordering.natural().max((Iterable) ids);
		this.activeRoomTracker.rooms.clear();
		// Copied so the request holds the ids as they were here, even if the room source changes
		// while it is in flight.
		final ImmutableList copy = ImmutableList.copyOf(this.roomSource.getRoomIds());
		state.setState(SyncState.Synchronizing);
		// The summary is pulled out of the result on the session's callback executor, then
		// SyncResultHandler applies it before the chain yields true.
		final ListenableFuture<Boolean> result = Futures.transform(
				Futures.transform(this.apiProvider.getConnection().executeRequest(
					new SelectRoomsMessages.SelectRoomsRequest(copy, revision, lastMessage)
				), SelectRoomsMessages.SelectRoomsResult.getRoomsSummary, this.apiProvider.session.getCallbackExecutor()),
				FunctionCombinators.andThen(this.syncResultHandler, Functions.constant(Boolean.valueOf(true)))
		);
		// Registered on the combined future, so Failed covers a failed request as well as an
		// exception thrown while applying the summary.
		Futures.addCallback(result, new FutureCallback<Boolean>() {
			@Override
			public void onSuccess(final Boolean synced) {
				state.setState(SyncState.Synchronized);
			}

			@Override
			public void onFailure(final Throwable t) {
				state.setState(SyncState.Failed);
			}
		});
		return result;
	}

	@Override
	public final String toString()
	{
		return "GroupChatsSyncAdapter";
	}

	final class SyncResultHandler implements Function<SelectRoomsMessages.RoomsSummary, Void>
	{
		@Override
		public final Void apply(@Nonnull final SelectRoomsMessages.RoomsSummary input)
		{
			// The server may leave any list out; orEmpty turns null into an empty list, and each
			// entry becomes a partial RoomState for its room.
			final Iterable<RoomState> updated = CollectionUtils.transform(orEmpty(input.getUpdatedRooms()), RoomState.promote);
			final List<FlakeId> mutedIds = orEmpty(input.getMutedRoomIDs());
			final Iterable<RoomState> muted = CollectionUtils.transform(mutedIds, RoomState.updateMuteState);
			final Iterable<RoomState> recents = CollectionUtils.transform(orEmpty(input.getRecents()), RoomState.recentMessageUpdate);
			final Iterable<RoomState> unread = CollectionUtils.transform(orEmpty(input.getUnreadCounters()), RoomState.unreadMessageUpdate);
			final Iterable<RoomState> lastRead = CollectionUtils.transform(orEmpty(input.getLastReadInfo()), RoomState.lastReadInfoUpdate);

			final List<FlakeId> deletedIds = orEmpty(input.getDeletedRoomIDs());
			final ImmutableList<Iterable<RoomState>> all = ImmutableList.of(updated, muted, recents, unread, lastRead);
			final Iterable<RoomState> list = CollectionUtils.flatten(all);

			// Skip updates of rooms that were deleted
			final Predicate<RoomState> predicate = Predicates.not(Predicates.compose(
				Predicates.in(deletedIds),
				RoomState.getID
			));
			// Groups the parts by room id: a room that is both updated and has new unread counters
			// gets a list of two parts, which are merged next into one state.
			final Map<FlakeId, List<RoomState>> transform = CollectionUtils2.groupBy(
					CollectionUtils.filter(list, predicate),
					RoomState.getID
			);
			final List<RoomState> toStore = new ArrayList<RoomState>();
			for (final List<RoomState> parts : transform.values())
			{
				final RoomState merged = GroupChatsSyncAdapter.mergeFunction.apply(parts);
				// getRoom gives null for a room not stored yet, which is then stored as the merged
				// parts alone.
				final RoomState stored = roomSource.getRoom(merged.getID());
				// merged into the stored state in place, so the room's chat sees the change
				toStore.add(stored == null ? merged : RoomState.merge.apply2(stored, merged));
			}
			// the server lists every muted room: a room muted here but not there was unmuted
			for (final RoomState stored : ImmutableList.copyOf(roomSource))
			{
				// Example: a stored room muted here but missing from mutedIds is set to normal and
				// queued for storing, and the contains check keeps it from being queued twice.
				if (stored.getConversationStatus() == ConversationStatus.muted && !mutedIds.contains(stored.getID()))
				{
					stored.setConversationStatus(ConversationStatus.normal);
					if (!toStore.contains(stored))
					{
						toStore.add(stored);
					}
				}
			}

			// Deleted rooms leave the source before putRooms stores the merged and unmuted rooms.
			if (!deletedIds.isEmpty()) {
				roomSource.removeRoomsByIds(deletedIds, false);
			}
			roomSource.putRooms(toStore);
			return GeneralUtils.nullVoid;
		}
	}

	/**
	 * A missing list reads as an empty immutable one, so the contains, isEmpty and iteration calls
	 * in the handler need no null checks.
	 */
	private static <T> List<T> orEmpty(final List<T> list)
	{
		return list == null ? ImmutableList.<T>of() : list;
	}

	/**
	 * Folds one room's parts into a single state with RoomState.merge; each group from groupBy
	 * holds at least one part.
	 */
	static final class MergeRoomsFunction implements Function<List<RoomState>, RoomState>
	{
		@Override
		public final RoomState apply(final List<RoomState> input)
		{
			return CollectionUtils2.<RoomState>reduce(input, RoomState.merge);
		}
	}
}
