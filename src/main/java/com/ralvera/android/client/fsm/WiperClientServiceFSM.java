/*
 * Drives the lifecycle of a WiperClient through a squirrel state machine: a request creates a
 * client, restores its cache, connects it and then holds it, with any failure dropping back to
 * NoClient. Each step calls the PurchaseSource asynchronously, and its callback feeds the outcome
 * back in as the next event with a PurchaseResult context. Every fire goes through a queue drained
 * on the executor, so transitions run one at a time and in arrival order, never inside the
 * caller's stack. The held client lives in the public client field, and listeners hear onLoggedIn
 * when a connection completes and onLoggedOut when the client is dismissed.
 */
package com.ralvera.android.client.fsm;

import com.google.common.base.Optional;
import com.ralvera.ArrayUtils;
import com.ralvera.Exceptions;
import com.ralvera.FsmAction;
import com.google.common.util.concurrent.FutureCallback;
import com.ralvera.Futures;
import com.ralvera.LoggingStateMachine;
import com.ralvera.MainThreadExecutor;
import com.google.common.base.Predicate;
import com.ralvera.PurchaseListener;
import com.ralvera.PurchaseResult;
import com.ralvera.PurchaseSource;
import com.ralvera.SafeCondition;
import com.ralvera.android.app.account.WiperAccount;
import com.ralvera.WiperClient;

import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.squirrelframework.foundation.fsm.Condition;
import org.squirrelframework.foundation.fsm.StateMachine;
import org.squirrelframework.foundation.fsm.StateMachineBuilder;
import org.squirrelframework.foundation.fsm.StateMachineBuilderFactory;

public class WiperClientServiceFSM extends LoggingStateMachine {

	/**
	 * Normal order is NoClient, CreatingClient, RestoringClientCache, ConnectingClient,
	 * HaveClient; ClientSupplied can jump from NoClient straight to HaveClient.
	 */
	public static enum State { NoClient, CreatingClient, RestoringClientCache, ConnectingClient, HaveClient }

	/**
	 * Each asynchronous step has a success and a failure event; the failure events all lead back
	 * to NoClient.
	 */
	public static enum Event { 
		ClientRequested,
		ClientSupplied,
		
		ClientCreated,
		ClientCreationFailed,
		
		ClientCacheRestored,
		ClientCacheRestoreFailed,
		
		ClientConnected,
		ClientConnectionFailed,
		
		DismissClient
	}

	/// External state (outside FSM)
	public com.google.common.base.Optional<WiperClient> client = Optional.absent();
	/**
	 * Events waiting for the drain task; enqueue and the drain runnable share it, hence a
	 * concurrent queue.
	 */
	private final Queue<ImmutablePair<Event, PurchaseResult>> pendingEvents = new ConcurrentLinkedQueue<>();
	/**
	 * Transitions and their actions, including listener calls, run on this executor; by default
	 * that is the main-thread executor.
	 */
	public Executor executor = MainThreadExecutor.getInstance();
	/**
	 * Iterated inside transition actions on the executor, once per login or logout.
	 */
	public final Set<PurchaseListener> listeners = ArrayUtils.newSet();


	//// State machine definition
	public WiperClientServiceFSM() {

	}

	/**
	 * The source is captured by the create, restore and connect actions, so every asynchronous
	 * step of this machine uses it.
	 */
	public static WiperClientServiceFSM create(final PurchaseSource clientSource) {

		StateMachineBuilder builder = StateMachineBuilderFactory.create(WiperClientServiceFSM.class,
		                                                                State.class,
		                                                                Event.class,
		                                                                PurchaseResult.class);



		// Unlike ClientConnected, this path stores the supplied client without calling any
		// listener.
		builder.externalTransition().from(State.NoClient).to(State.HaveClient).on(Event.ClientSupplied).when(clientPresentCondition).perform(new FsmAction() {
			@Override public void doAction(Object from,
					Object to,
					Object event,
					Object ctx,
					StateMachine sm) {
				final PurchaseResult result = (PurchaseResult) ctx;
				final WiperClientServiceFSM fsm = (WiperClientServiceFSM) sm;
				fsm.client = result.client;

				fsm.log.error("Client supplied: {}", fsm.client);
			}
		});
		// The guard only asks whether an account exists, so post(ClientRequested) with the EMPTY
		// context is enough to start.
		builder.externalTransition().from(State.NoClient).to(State.CreatingClient).on(Event.ClientRequested).when(canRequestCondition).perform(new FsmAction() {
			@Override public void doAction(Object from, Object to, Object event, Object ctx, StateMachine sm) {
				final WiperClientServiceFSM fsm = (WiperClientServiceFSM) sm;

				final WiperAccount wiperAccount = PurchaseResult.getAccount();
				fsm.log.debug("Creating a client instance for account: {}", wiperAccount.getLogin());

				// The outcome returns as a queued event, handled only after this transition has
				// finished and the state is CreatingClient.
				Futures.addCallback(clientSource.createClient(wiperAccount), new FutureCallback<WiperClient>() {
					@Override public void onSuccess(WiperClient client) {
						fsm.enqueue(Event.ClientCreated, PurchaseResult.success(client));
					}
					@Override public void onFailure(Throwable t) {
						fsm.enqueue(Event.ClientCreationFailed, PurchaseResult.failure(t));
					}
				});

			}
		});

		// No action runs; the failure's throwable travels in the context but nothing here reads
		// it.
		builder.externalTransition().from(State.CreatingClient).to(State.NoClient).on(Event.ClientCreationFailed);
		// The result must hold a client, as clientPresentCondition checks, before restoreCache uses
		// get() on it.
		builder.externalTransition().from(State.CreatingClient).to(State.RestoringClientCache).on(Event.ClientCreated).when(clientPresentCondition).perform(new FsmAction() {
			@Override public void doAction(Object from, Object to, Object event, Object ctx, StateMachine sm) {
				final PurchaseResult result = (PurchaseResult) ctx;
				final WiperClientServiceFSM fsm = (WiperClientServiceFSM) sm;

				// Cache restore runs on the created client, and the client returned by the restore
				// becomes the context of the next event.
				Futures.addCallback(clientSource.restoreCache(result.client.get()), new FutureCallback<WiperClient>() {
					@Override public void onSuccess(WiperClient client) {
						fsm.enqueue(Event.ClientCacheRestored, PurchaseResult.success(client));
					}
					@Override public void onFailure(Throwable t) {
						fsm.enqueue(Event.ClientCacheRestoreFailed, PurchaseResult.failure(t));
					}
				});

			}
		});


		// Cache restore failed
		builder.externalTransition().from(State.RestoringClientCache).to(State.NoClient).on(Event.ClientCacheRestoreFailed);
		// Cache restored
		builder.externalTransition().from(State.RestoringClientCache).to(State.ConnectingClient).on(Event.ClientCacheRestored).when(clientPresentCondition).perform(new FsmAction() {
			@Override public void doAction(Object from, Object to, Object event, Object ctx, StateMachine sm) {
				final PurchaseResult result = (PurchaseResult) ctx;
				final WiperClientServiceFSM fsm = (WiperClientServiceFSM) sm;

				// The connect call runs on the client that came back from the cache restore.
				Futures.addCallback(clientSource.connect(result.client.get()), new FutureCallback<WiperClient>() {
					@Override public void onSuccess(@Nullable WiperClient client) {
						fsm.enqueue(Event.ClientConnected, PurchaseResult.success(client));
					}
					@Override public void onFailure(Throwable t) {
						fsm.enqueue(Event.ClientConnectionFailed, PurchaseResult.failure(t));
					}
				});
				fsm.log.error("FSM got client = {}", fsm.client);
			}
		});

		// Connection attempt failed
		builder.externalTransition().from(State.ConnectingClient).to(State.NoClient).on(Event.ClientConnectionFailed);
		// Connection established
		builder.externalTransition().from(State.ConnectingClient).to(State.HaveClient).on(Event.ClientConnected).when(clientPresentCondition).perform(new FsmAction() {
			// The connected client is stored first, so listeners and later readers of fsm.client
			// see the same instance.
			@Override public void doAction(Object from, Object to, Object event, Object ctx, StateMachine sm) {
				PurchaseResult result = (PurchaseResult) ctx;
				WiperClientServiceFSM fsm = (WiperClientServiceFSM) sm;
				fsm.client = result.client;
				fsm.log.error("FSM got client = {}", fsm.client);
				if(fsm.client.isPresent()) {
					for(PurchaseListener listener : fsm.listeners) {
						listener.onLoggedIn(fsm.client.get());
					}
				}
			}
		});

		// Only defined from HaveClient and has no guard, so post(DismissClient) with the EMPTY
		// context works there.
		builder.externalTransition().from(State.HaveClient).to(State.NoClient).on(Event.DismissClient).perform(new FsmAction() {
			@Override public void doAction(Object from, Object to, Object event, Object ctx, StateMachine sm) {
				WiperClientServiceFSM fsm = (WiperClientServiceFSM) sm;
				// The old client is kept because the field is cleared before listeners run, and
				// they still need to know which client went away.
				final com.google.common.base.Optional<WiperClient> prevClient = fsm.client;
				fsm.client = Optional.absent();
				fsm.log.error("FSM released client = {}", prevClient);
				if(prevClient.isPresent()) {
					for(PurchaseListener listener : fsm.listeners) {
						listener.onLoggedOut(prevClient.get());
					}
				}
			}
		});


		// Every machine starts in NoClient with no client held.
		return (WiperClientServiceFSM) builder.newStateMachine(State.NoClient);
	}


	public final void post(Event event) {
		// Uses the EMPTY context, so a transition guarded by clientPresentCondition will not pass
		// on a posted event unless EMPTY holds a client.
		enqueue(event, PurchaseResult.EMPTY);
	}

	public final synchronized void enqueue(Event event, PurchaseResult context) {
		// Only the event that lands in an empty queue schedules a drain task; e.g. three quick
		// enqueues schedule one runnable that then fires all three in order.
		boolean drainTaskPending = pendingEvents.isEmpty();
		pendingEvents.add(ImmutablePair.of(event, context));
		if (drainTaskPending) {
			executor.execute(new Runnable() {
				@Override public void run() {
					// Consume the queue, firing each pending event in order
					ImmutablePair<Event, PurchaseResult> eventWithContext;
					while ((eventWithContext = pendingEvents.poll()) != null) {
						// super.fire is needed because this class overrides fire to enqueue;
						// calling it here would only put the event back in the queue.
						WiperClientServiceFSM.super.fire(eventWithContext.getKey(), eventWithContext.getValue());
					}
				}
			});
		}
	}

	/**
	 * Routes the base class entry point through the queue, so an event fired by any caller runs
	 * later on the executor rather than inline.
	 */
	@Override
	public void fire(Object event) {
		post((Event) event);
	}

	@Override
	public void fire(Object event, Object context) {
		// The casts throw ClassCastException for anything other than an Event and a
		// PurchaseResult.
		enqueue((Event) event, (PurchaseResult) context);
	}

	@Override
	public Object test(Object eventID) {
		throw Exceptions.unsupported("STUB!");
	}

	@Override
	public Object test(Object eventID, Object context) {
		throw Exceptions.unsupported("STUB!");
	}





	/**
	 * Passes only when the result carries a client; the create, restore, connect and supply
	 * transitions are guarded by it.
	 */
	private static final Predicate<PurchaseResult> clientPresentPredicate = new Predicate<PurchaseResult>() {
		@Override
		public boolean apply(PurchaseResult result) {
			return result.client.isPresent();
		}
	};
	private static final Condition<PurchaseResult> clientPresentCondition = SafeCondition.ofPredicate(clientPresentPredicate);

	/**
	 * Ignores its argument and checks the account state held by PurchaseResult.
	 */
	private static final Condition<PurchaseResult> canRequestCondition = SafeCondition.ofPredicate(new Predicate<PurchaseResult>() {
		@Override public boolean apply(PurchaseResult result) {
			return PurchaseResult.hasAccount();
		}
	});


}
