package com.ralvera;

import com.google.common.base.Predicate;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.ralvera.core.struct.TRoomMessage;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Fetches room and message changes newer than what the local room source already holds.
 */
public final class GroupChatsSyncAdapter extends AbstractSyncAdapter
{
	private final RoomCache2 roomSource;
	private final WiperApiProvider apiProvider;
	private final Function<SelectRoomsMessages.RoomsSummary, Void> syncResultHandler = new SyncResultHandler();
	private final ActiveRoomTracker roomsAdapter;
	private static final Function<List<RoomState>, RoomState> mergeFunction = new MergeRoomsFunction();

	public GroupChatsSyncAdapter(final WiperClientApi apiConnection, final RoomCache2 roomSource)
	{
		super(apiConnection.getExecutor());
		this.roomSource = Preconditions.checkNotNull(roomSource);
		this.apiProvider = WiperApiProvider.create(apiConnection);
		this.roomsAdapter = new ActiveRoomTracker(roomSource);
    }

	@Override
	protected final ListenableFuture<Boolean> doSync()
	{
		// Highest stored revision, or 0 when there are no rooms.
		final Long revision = (Long) Optional.fromNullable(
				CollectionUtils2.max(CollectionUtils.transform(this.roomSource, RoomState.getRevision))
		).or(0L);

		final Iterable<MessageRef> ids = CollectionUtils.transform(Optional.presentInstances(
				CollectionUtils.transform(this.roomSource, RoomState.getLastMessage)
		), TRoomMessage.getID);
		// Highest last-message id, or 1 when no room has a last message.
		final MessageRef lastMessage = (MessageRef) Optional.fromNullable(CollectionUtils2.max(ids)).or(MessageRef.fromLong(1L));
		// Active rooms tracked since the previous sync are reset before each request.
		this.roomsAdapter.rooms.clear();
		final WiperApiProvider provider = this.apiProvider;
		final ImmutableList copy = ImmutableList.copyOf(this.roomSource.getRoomIds());
		return Futures.transform(
				Futures.transform(provider.getConnection().execute(
					new SelectRoomsMessages.SelectRoomsRequest(copy, revision, lastMessage)
				), SelectRoomsMessages.SelectRoomsResult.getRoomsSummary, provider.session.getCallbackExecutor()),
				FunctionCombinators.andThen(this.syncResultHandler, Functions.constant(Boolean.valueOf(true)))
		);
	}

	@Override
	public final String toString()
	{
		return "GroupChatsSyncAdapter";
	}

	/**
	 * Turns one summary into room states, merges them per room and applies deletions before
	 * storing.
	 */
	final class SyncResultHandler implements Function<SelectRoomsMessages.RoomsSummary, Void>
	{
		@Override
		public final Void apply(@Nonnull final SelectRoomsMessages.RoomsSummary input)
		{
			final Iterable<RoomState> updated = CollectionUtils.transform(input.getUpdatedRooms(), RoomState.promote);
			final Iterable<RoomState> muted = CollectionUtils.transform(input.getMutedRoomIDs(), RoomState.updateMuteState);
			final Iterable<RoomState> recents = CollectionUtils.transform(input.getRecents(), RoomState.recentMessageUpdate);
			final Iterable<RoomState> unread = CollectionUtils.transform(input.getUnreadCounters(), RoomState.unreadMessageUpdate);
			Iterable<RoomState> lastRead = ImmutableList.of();

			// Last-read info may be null; the loop then leaves lastRead empty.
			for (final List<LastReadInfo> list : Optional.fromNullable(input.getLastReadInfo()).asSet())
			{
				lastRead = CollectionUtils.transform(list, RoomState.lastReadInfoUpdate);
			}

			final List<RoomRef> deletedIds = input.getDeletedRoomIDs();
			final ImmutableList<Iterable<RoomState>> all = ImmutableList.of(updated, muted, recents, unread, lastRead);
			final Iterable<RoomState> list = CollectionUtils.flatten(all);

			// Skip updates of rooms that were deleted
			final Predicate<RoomState> predicate = Predicates.not(Predicates.compose(
				Predicates.in(deletedIds),
				RoomState.getID
			));
			// Groups all partial updates by room so each room is stored once.
			final Map<RoomRef, List<RoomState>> transform = CollectionUtils2.groupBy(
					CollectionUtils.filter(list, predicate),
					FunctionCombinators.idFunction()
			);
			final Iterable<RoomState> merged = CollectionUtils.transform(transform.values(), GroupChatsSyncAdapter.mergeFunction);

			// Deletions are applied before the merged updates are stored.
			if (!deletedIds.isEmpty()) {
				GroupChatsSyncAdapter.this.roomSource.getRoomsByIds(deletedIds, false);
			}
			GroupChatsSyncAdapter.this.roomSource.putRooms(merged);
			return GeneralUtils.nullVoid;
		}
	}

	static final class MergeRoomsFunction implements Function<List<RoomState>, RoomState>
	{
		@Override
		public final RoomState apply(final List<RoomState> input)
		{
			// Folds all partial states of one room with RoomState.merge; each group holds at least
			// one.
			return (RoomState) CollectionUtils2.<RoomState>reduce(input, RoomState.merge);
		}
	}
}
