/*
 * Keeps registered sync adapters in sync for each ResourceType using a state machine with one
 * parallel region per resource type. Each region moves between a Synchronized and a Synchronizing
 * state. Entering Synchronizing schedules every adapter's sync() with back-off. Each completed
 * sync fires a finish event, which completes the region only once every adapter in that type
 * reports Synchronized. Callbacks are kept per resource type in callbacksMap so that a cancel
 * event can stop further retries.
 */
package com.ralvera.core.connection.wiper;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.ralvera.core.SyncAdapter;
import com.ralvera.core.SyncState;
import com.ralvera.core.connection.AdapterSyncManager;
import com.ralvera.core.connection.SyncManager.ResourceType;
import com.ralvera.ExponentialBackOff;
import com.ralvera.utils.CodeStyle;
import com.ralvera.utils.concurrent.ScheduledBackOffExecutor;
import com.ralvera.utils.SynchronizedStateMachineWithoutContext;

import java.util.Collection;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.squirrelframework.foundation.fsm.AnonymousAction;
import org.squirrelframework.foundation.fsm.AnonymousCondition;
import org.squirrelframework.foundation.fsm.StateMachineBuilder;
import org.squirrelframework.foundation.fsm.StateMachineBuilderFactory;

public class WiperSyncManager implements AdapterSyncManager {
	private static final Logger log = LoggerFactory.getLogger(WiperSyncManager.class);
	/**
	 * Filled with an empty list for every ResourceType in the constructor, so get() never returns
	 * null for a non-null type. The copy-on-write lists let adapters be added or removed while a
	 * sync action or the completion condition is iterating over them.
	 */
	private final ConcurrentHashMap<ResourceType, CopyOnWriteArrayList<SyncAdapter>> adaptersMap = new ConcurrentHashMap<ResourceType, CopyOnWriteArrayList<SyncAdapter>>(2);
	/**
	 * Holds the callbacks of syncs still awaiting success, per resource type. Sets are created
	 * lazily under the instance lock in putCallback.
	 */
	private final Map<ResourceType, Set<SyncAdapterSynchronizationCallback>> callbacksMap = Maps.newConcurrentMap();
	private final ScheduledBackOffExecutor executor;
	private final FSM fsm;

	public WiperSyncManager(ListeningScheduledExecutorService scheduler) {
		this.executor = ScheduledBackOffExecutor.decorate(Validate.notNull(scheduler));
		for (ResourceType resourceType : ResourceType.values()) {
			this.adaptersMap.put(resourceType, new CopyOnWriteArrayList<SyncAdapter>());
		}

		StateMachineBuilder<FSM,State,Event,Void> builder = StateMachineBuilderFactory.create(FSM.class, State.class, Event.class, Void.class);
		// The three regions under Root are independent, so a sync of one resource type neither
		// blocks nor cancels another.
		builder.defineParallelStatesOn(State.Root, State.WiperApiSyncState, State.XmppSyncState, State.WiperApiAndXmppSyncState);
		builder.defineSequentialStatesOn(State.WiperApiSyncState, State.WiperApiSynchronized, State.WiperApiSynchronizing);
		builder.defineSequentialStatesOn(State.XmppSyncState, State.XmppSynchronized, State.XmppSynchronizing);
		builder.defineSequentialStatesOn(State.WiperApiAndXmppSyncState, State.WiperApiAndXmppSynchronized, State.WiperApiAndXmppSynchronizing);
		
		// The Synchronizing-to-Synchronizing transition is external, so the state is exited and
		// re-entered and its entry action runs again. A repeated synchronize call therefore
		// schedules a fresh round for every adapter, and callbacks from the earlier round stay
		// registered and keep retrying.
		builder.externalTransition().from(State.WiperApiSynchronizing).to(State.WiperApiSynchronizing).on(Event.WiperApiSynchronize);
		builder.externalTransition().from(State.WiperApiSynchronized).to(State.WiperApiSynchronizing).on(Event.WiperApiSynchronize);
		// The condition is checked each time a finish event arrives, and each adapter success
		// fires one. With adapters A and B, A finishing first leaves the region Synchronizing
		// because B is not yet Synchronized. B finishing then satisfies the condition and the
		// region becomes Synchronized.
		builder.externalTransition().from(State.WiperApiSynchronizing).to(State.WiperApiSynchronized).on(Event.WiperApiSyncFinished).when(new AllAdaptersAreSynchronizedCondition(adaptersMap.get(ResourceType.WiperApi)));
		// Cancel leaves the region as Synchronized without checking adapter states, and it stops
		// the retries of pending callbacks.
		builder.externalTransition().from(State.WiperApiSynchronizing).to(State.WiperApiSynchronized).on(Event.WiperApiCancelSync).perform(new CancelPendingSyncAction(ResourceType.WiperApi));

		builder.externalTransition().from(State.XmppSynchronizing).to(State.XmppSynchronizing).on(Event.XmppSynchronize);
		builder.externalTransition().from(State.XmppSynchronized).to(State.XmppSynchronizing).on(Event.XmppSynchronize);
		builder.externalTransition().from(State.XmppSynchronizing).to(State.XmppSynchronized).on(Event.XmppSyncFinished).when(new AllAdaptersAreSynchronizedCondition(adaptersMap.get(ResourceType.Xmpp)));
		builder.externalTransition().from(State.XmppSynchronizing).to(State.XmppSynchronized).on(Event.XmppCancelSync).perform(new CancelPendingSyncAction(ResourceType.Xmpp));

		builder.externalTransition().from(State.WiperApiAndXmppSynchronizing).to(State.WiperApiAndXmppSynchronizing).on(Event.WiperApiAndXmppSynchronize);
		builder.externalTransition().from(State.WiperApiAndXmppSynchronized).to(State.WiperApiAndXmppSynchronizing).on(Event.WiperApiAndXmppSynchronize);
		builder.externalTransition().from(State.WiperApiAndXmppSynchronizing).to(State.WiperApiAndXmppSynchronized).on(Event.WiperApiAndXmppSyncFinished).when(new AllAdaptersAreSynchronizedCondition(adaptersMap.get(ResourceType.WiperApiWithXmpp)));
		builder.externalTransition().from(State.WiperApiAndXmppSynchronizing).to(State.WiperApiAndXmppSynchronized).on(Event.WiperApiAndXmppCancelSync).perform(new CancelPendingSyncAction(ResourceType.WiperApiWithXmpp));
		
		// The onEntry action receives the finish event it must fire, tying each Synchronizing
		// state to the event that can complete it.
		builder.onEntry(State.WiperApiSynchronizing).perform(new SynchronizeAdaptersAction(ResourceType.WiperApi, Event.WiperApiSyncFinished));
		builder.onEntry(State.XmppSynchronizing).perform(new SynchronizeAdaptersAction(ResourceType.Xmpp, Event.XmppSyncFinished));
		builder.onEntry(State.WiperApiAndXmppSynchronizing).perform(new SynchronizeAdaptersAction(ResourceType.WiperApiWithXmpp, Event.WiperApiAndXmppSyncFinished));
		
		this.fsm = builder.newStateMachine(State.Root);
	}

	/**
	 * Dispatches to the region's Synchronize event. Whether it starts a round or restarts one
	 * depends on the region's current state.
	 */
	public void synchronize(ResourceType resourceType) {
		log.debug("Syncing resources for: {}", resourceType);
		switch (resourceType) {
			case WiperApi:
				fsm.fire(Event.WiperApiSynchronize);
				break;
			case Xmpp:
				fsm.fire(Event.XmppSynchronize);
				break;
			case WiperApiWithXmpp:
				fsm.fire(Event.WiperApiAndXmppSynchronize);
				break;
			default:
				CodeStyle.stub("Unsupported resource type " + resourceType);
		}
	}

	public void cancelSync(ResourceType resourceType) {
		log.debug("Cancelled sync for resources: {}", resourceType);
		switch (resourceType) {
			case WiperApi:
				fsm.fire(Event.WiperApiCancelSync);
				break;
			case Xmpp:
				fsm.fire(Event.XmppCancelSync);
				break;
			case WiperApiWithXmpp:
				fsm.fire(Event.WiperApiAndXmppCancelSync);
				break;
			default:
				CodeStyle.stub("Unsupported resource type " + resourceType);
		}
	}

	/**
	 * Adapters added during a round are not scheduled until the next entry into Synchronizing.
	 * They are, however, already checked by the completion condition, so a round can stay
	 * Synchronizing until they report Synchronized. Duplicates are allowed, and remove drops only
	 * the first matching entry.
	 */
	public void addSyncAdapter(ResourceType resourceType, SyncAdapter syncAdapter) {
		adaptersMap.get(Validate.notNull(resourceType)).add(Validate.notNull(syncAdapter));
	}

	public void removeSyncAdapter(ResourceType resourceType, SyncAdapter syncAdapter) {
		adaptersMap.get(Validate.notNull(resourceType)).remove(Validate.notNull(syncAdapter));
	}
	
	/**
	 * The callback is registered before scheduling so that a cancel arriving while the first
	 * attempt is queued can still stop its retries. The first attempt uses a new
	 * ExponentialBackOff, and retries use the callback's own back-off instance.
	 */
	private void synchronizeAdapter(ResourceType resourceType, final SyncAdapter adapter, FSM stateMachine, Event syncDoneEvent) {
		SyncAdapterSynchronizationCallback callback = new SyncAdapterSynchronizationCallback(adapter, stateMachine, syncDoneEvent, executor);
		putCallback(resourceType, callback);
		Futures.addCallback(executor.scheduleAsync( new Callable<ListenableFuture<Boolean>>() {
			public ListenableFuture<Boolean> call() {
				return adapter.sync();
			}
		}, new ExponentialBackOff()), callback);

	}
	
	private void putCallback(ResourceType resourceType, SyncAdapterSynchronizationCallback callback) {
		// The lock makes the get-or-create of the callback set atomic, so two adapters of one type
		// starting together share a single set.
		synchronized (this) {
			Set<SyncAdapterSynchronizationCallback> callbacks = callbacksMap.get(resourceType);
			if (callbacks == null) {
				callbacks = Sets.newCopyOnWriteArraySet();
				callbacksMap.put(resourceType, callbacks);
			}
			// The owner link lets a successful callback remove itself. After cancelPendingSync
			// clears the set, that removal finds nothing and has no effect.
			callback.owner = callbacks;
			callbacks.add(callback);
		}
	}

	private void cancelPendingSync(ResourceType resourceType) {
		synchronized (this) {
			Set<SyncAdapterSynchronizationCallback> callbacks = callbacksMap.get(resourceType);
			if (callbacks != null) {
				for (SyncAdapterSynchronizationCallback callback : callbacks) {
					// This only clears the retry flag. An attempt already scheduled or running
					// still completes, and if it succeeds it still fires the finish event.
					callback.cancel();
				}
				callbacks.clear();
			}
		}
	}

	public FSM getFsm() {
		return fsm;
	}

	private class SynchronizeAdaptersAction extends AnonymousAction<FSM, State, Event, Void> {
		private final ResourceType resourceType;
		private final Event syncDoneEvent;
		
		public SynchronizeAdaptersAction(ResourceType resourceType, Event syncDoneEvent) {
			this.resourceType = resourceType;
			this.syncDoneEvent = syncDoneEvent;
		}
		
		public void execute(State from, State to, Event event, Void context, FSM stateMachine) {
			Collection<SyncAdapter> syncAdapters = adaptersMap.get(resourceType);
			
			// With no adapters the finish event is fired at once. Iterables.all is true for an
			// empty collection, so the region returns straight to Synchronized.
			if (syncAdapters.isEmpty()) {
				fsm.fire(syncDoneEvent);
			} else {
				for (SyncAdapter adapter : syncAdapters) {
					synchronizeAdapter(resourceType, adapter, stateMachine, syncDoneEvent);
				}
			}
		}
	}


	private class CancelPendingSyncAction extends AnonymousAction<FSM, State, Event, Void> {
		private final ResourceType resourceType;

		public CancelPendingSyncAction(ResourceType resourceType) {
			this.resourceType = resourceType;
		}
		
		public void execute(State from, State to, Event event, Void context, FSM stateMachine) {
			cancelPendingSync(resourceType);
		}
	}

	/**
	 * Drives one adapter's retries. A false result or an exception reschedules sync() until a true
	 * result arrives or cancel() is called.
	 */
	private static class SyncAdapterSynchronizationCallback implements FutureCallback<Boolean> {
		private static final Random random = new Random();
		/**
		 * Starts as true so failed attempts are retried by default. Being atomic, it lets cancel
		 * on the state machine's thread be seen by the executor thread that runs onSuccess.
		 */
		private final AtomicBoolean retry = new AtomicBoolean(true);
		private final SyncAdapter syncAdapter;
		private final FSM fsm;
		private final Event syncDoneEvent;
		private final ScheduledBackOffExecutor scheduler;
		/**
		 * One instance per adapter sync persists across its retries, so successive reschedules
		 * share back-off state rather than restarting it.
		 */
		private final ExponentialBackOff backOff = new ExponentialBackOff();
		private Set<SyncAdapterSynchronizationCallback> owner;

		public SyncAdapterSynchronizationCallback(SyncAdapter syncAdapter, FSM fsm, Event syncDoneEvent, ScheduledBackOffExecutor scheduler) {
			this.syncAdapter = syncAdapter;
			this.fsm = fsm;
			this.syncDoneEvent = syncDoneEvent;
			this.scheduler = scheduler;
		}

		public void cancel() {
			retry.set(false);
		}
		
		public void onSuccess(Boolean result) {
			// Only a true result counts as done. After removing itself the callback fires the
			// finish event, and the state machine's condition then decides whether the whole
			// region completes.
			if (result) {
				if (owner != null) {
					owner.remove(this);
				}
				fsm.fire(syncDoneEvent);
			} else if (retry.get()) {
				// unsuccessful sync is rescheduled with back-off
				Futures.addCallback(scheduler.scheduleAsync( new Callable<ListenableFuture<Boolean>>() {
					public ListenableFuture<Boolean> call() {
						return syncAdapter.sync();
					}
				}, backOff), this);
			}
		}

		/**
		 * Exceptions from the adapter or the scheduled future are treated like a false result, so
		 * they are retried under the same back-off and cancel rules.
		 */
		public void onFailure(Throwable t) {
			log.error("Caught exception on trying to sync adapter {}", syncAdapter, t);
			log.error("Exception: ", t);
			onSuccess(false);
		}
		
	}

	private static class AllAdaptersAreSynchronizedCondition extends AnonymousCondition<Void> {
		private static final IsAdapterSynchronized isAdapterSynchronized = new IsAdapterSynchronized();
		/**
		 * Holds the live list from adaptersMap rather than a copy, so each check sees the adapters
		 * registered at that moment.
		 */
		private final Iterable<SyncAdapter> syncAdapters;

		public AllAdaptersAreSynchronizedCondition(Iterable<SyncAdapter> syncAdapters) {
			this.syncAdapters = syncAdapters;
		}

		public boolean isSatisfied(@Nullable Void context)  {
			return Iterables.all(syncAdapters, isAdapterSynchronized);
		}
		
	}

	private static class IsAdapterSynchronized implements Predicate<SyncAdapter> {
		public boolean apply(SyncAdapter input) {
			// ObjectUtils.equals is null-safe, so an adapter reporting a null state counts as not
			// synchronized instead of throwing.
			return ObjectUtils.equals(input.getSyncState(), SyncState.Synchronized);
		}
	}
	
	/**
	 * The builder creates instances reflectively through this constructor.
	 */
	public static class FSM extends SynchronizedStateMachineWithoutContext<FSM, State, Event> {
		protected FSM() { /* extend only */ }
	}
	
	/**
	 * The constructor's builder groups these values: Root holds the three SyncState values as
	 * parallel regions, and each region holds a Synchronized and a Synchronizing state.
	 */
	public enum State {
		Root,
		
		WiperApiSyncState,
		WiperApiSynchronized,
		WiperApiSynchronizing,

		XmppSyncState,
		XmppSynchronized,
		XmppSynchronizing,

		WiperApiAndXmppSyncState,
		WiperApiAndXmppSynchronized,
		WiperApiAndXmppSynchronizing;
	}
	
	/**
	 * This enum is private, so events can only be fired through synchronize, cancelSync and the
	 * internal actions and callbacks.
	 */
	private enum Event {
		WiperApiSynchronize,
		WiperApiSyncFinished,
		WiperApiCancelSync,

		XmppSynchronize,
		XmppSyncFinished,
		XmppCancelSync,

		WiperApiAndXmppSynchronize,
		WiperApiAndXmppSyncFinished,
		WiperApiAndXmppCancelSync,
	}
	
}
