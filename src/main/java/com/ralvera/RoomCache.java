/*
 * Gives out one ChatRoom per room id, built on first request from the RoomState held by the room
 * source and then reused. Each room built is observed by the cache's ObservableDelegate and wired
 * to two forwarders. These pass its new messages and deletions to every listener in
 * messageObservers and deletionObservers. removeRoom deletes the room from the source and unwires
 * the cached room. Observers of the cache hear of changes of the source and of the rooms through
 * the same delegate.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.ralvera.client.groupchat.message.RoomMessage;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;

public final class RoomCache implements Observable<RoomCache>
{
	/**
	 * Cached rooms by id, filled by CachingRoomFactory inside its synchronized apply and emptied
	 * in removeRoom.
	 */
	private final Map<FlakeId, ChatRoom> rooms;
	final Function<RoomState, ChatRoom> roomFactory;
	final RoomCache2 roomSource;
	public final Set<RoomMessageListener2> messageObservers;
	/**
	 * One forwarder shared by every room, so removeRoom can detach that same object from each
	 * room.
	 */
	final RoomMessageListener2 messageForwarder;
	public final Set<RoomDeletionListener> deletionObservers;
	final RoomDeletionListener deletionForwarder;
	final ObservableDelegate<RoomCache, Object> observable;
	private final ObservableDelegate<RoomCache, Object> delegate;

	public RoomCache(final RoomChatFactory chatFactory, final RoomCache2 roomSource)
	{
		this.rooms = Maps.newHashMap();
		this.messageObservers = ArrayUtils.newSet();
		this.messageForwarder = new RoomMessageListener2()
		{
			@Override
			public final void onMessage(final RoomChat chat, final RoomMessage message)
			{
				for (final RoomMessageListener2 listener : RoomCache.this.messageObservers) {
					listener.onMessage(chat, message);
				}
			}
		};
		this.deletionObservers = ArrayUtils.newSet();
		this.deletionForwarder = new RoomDeletionListener() {
			@Override
			public final void onDeleted(final RoomChat chat, final RoomMessage message) {
				for (final RoomDeletionListener listener : RoomCache.this.deletionObservers) {
					listener.onDeleted(chat, message);
				}
			}
		};
		this.roomSource = Preconditions.checkNotNull(roomSource);
		this.roomFactory = new RoomCache.CachingRoomFactory(this.rooms, chatFactory);
		// Both fields hold the delegate returned by observe, which watches the room source; rooms
		// are added to it as they are built.
		this.delegate = this.observable = new ObservableDelegate<RoomCache, Object>(this).observe(roomSource);
	}

	public final Optional<ChatRoom> findRoom(final FlakeId roomId)
	{
		// No stored state gives an absent result; otherwise the factory returns the cached room
		// for the id, or builds one from this state.
		final RoomState state = this.roomSource.getRoom(roomId);
		final Optional<RoomState> result = Optional.fromNullable(state);
		return result.transform(this.roomFactory);
	}

	public final <T extends RoomChat> void removeRoom(final T chat)
	{
		final ImmutableSet<FlakeId> ids = ImmutableSet.copyOf(CollectionUtils.transform(Collections.singleton(chat), RoomChat.roomIdFunction));
		// The id set holds only this chat's id; the room leaves the source first, then the cached
		// room is unwired from the three hooks it got when built.
		this.roomSource.removeRoomsByIds(ids, true);
		for (final FlakeId id : ids)
		{
			// A room never built through the factory is not cached, so there is nothing to unwire.
			final ChatRoom room = this.rooms.remove(id);
			if (room != null)
			{
				room.removeObserver(this.observable);
				room.removeMessageListener(this.messageForwarder);
				room.messageRenderers.remove(this.deletionForwarder);
			}
		}
	}

	@Override
	public final boolean addObserver(final Observer<? super RoomCache> observer)
	{
		return this.delegate.addObserver(observer);
	}

	@Override
	public final void notifyObservers()
	{
		this.delegate.notifyObservers();
	}

	@Override
	public final boolean removeObserver(final Observer<? super RoomCache> observer)
	{
		return this.delegate.removeObserver(observer);
	}

	@Override
	public final String toString()
	{
		// Lists the ids in the room source, not only the rooms built so far.
		final Set<FlakeId> ids = this.roomSource.getRoomIds();
		return ids.toString();
	}

	/**
	 * Raw Function so it fits the roomFactory field typed Function<RoomState, ChatRoom>; it puts
	 * the id cache in front of the chat factory.
	 */
	final class CachingRoomFactory implements Function {
		@NonNull
		private final Map<FlakeId, ChatRoom> cache;
		@NonNull
		private final Function<RoomState, ChatRoom> originalFactory;

		public CachingRoomFactory(@NonNull Map<FlakeId, ChatRoom> cache, @NonNull Function<RoomState, ChatRoom> originalFactory) {
			if (cache == null)
			{
				throw new NullPointerException("cache");
			}
			if (originalFactory == null)
			{
				throw new NullPointerException("originalFactory");
			}
			this.cache = cache;
			this.originalFactory = originalFactory;
		}

		/**
		 * synchronized so two threads asking for the same new id get one room; an existing room is
		 * returned as is and the passed state is ignored.
		 */
		@Override
		public final synchronized Object apply(final Object input)
		{
			final RoomState state = (RoomState) input;
			final FlakeId id = state.getID();

			ChatRoom room = cache.get(id);

			if (room == null)
			{
				// Wired before caching: observed by the cache and forwarding messages and
				// deletions, the same three steps removeRoom undoes.
				room = this.originalFactory.apply(state);
				RoomCache.this.observable.observe(room);
				room.addMessageListener(RoomCache.this.messageForwarder);
				room.messageRenderers.add(RoomCache.this.deletionForwarder);
				cache.put(id, room);
			}
			return room;
		}
	}
}
