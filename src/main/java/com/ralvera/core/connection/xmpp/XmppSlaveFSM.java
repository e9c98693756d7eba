package com.ralvera.core.connection.xmpp;

import com.google.common.base.Function;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.ralvera.ConnectivityState;
import com.ralvera.FsmAction;
import com.ralvera.VoidContextStateMachine;
import com.ralvera.core.connection.wiper.session.WiperSessionFSM;
import com.ralvera.utils.observers.Observer;

import org.squirrelframework.foundation.fsm.AnonymousAction;
import org.squirrelframework.foundation.fsm.StateMachine;
import org.squirrelframework.foundation.fsm.StateMachineBuilder;
import org.squirrelframework.foundation.fsm.StateMachineBuilderFactory;

/**
 * XMPP connection state, slave to the API session machine: it connects once the session is bound,
 * reconnects after a lost connection while the session lasts, and disconnects when it ends.
 */
public class XmppSlaveFSM extends VoidContextStateMachine<XmppSlaveFSM, XmppSlaveFSM.State, XmppSlaveFSM.Event> {

	/** What the machine drives: the current connection session. */
	public interface Controller {
		/** Starts the XMPP sync over the established connection. */
		void startSync();

		/** Connects after the back-off delay; fails at once without network. */
		ListenableFuture<Void> scheduleConnect();

		ListenableFuture<Void> disconnect();
	}

	/** The same for the older connection controller. */
	public interface Actor {
		void sync();

		ListenableFuture<Boolean> connect();

		ListenableFuture<Boolean> disconnect();
	}

	public static enum State { Disconnected, Connecting, Connected }

	public static enum Event { Connect, Connected, ConnectFailed, Disconnected, PingTimeout, Disconnect }

	protected XmppSlaveFSM() { /* extend only */ }

	public static XmppSlaveFSM create(final WiperSessionFSM master, final Actor actor) {
		return create(master, null, new Controller() {
			@Override
			public void startSync() {
				actor.sync();
			}

			@Override
			public ListenableFuture<Void> scheduleConnect() {
				return Futures.transform(actor.connect(), new Function<Boolean, Void>() {
					@Override
					public Void apply(Boolean connected) {
						if (!Boolean.TRUE.equals(connected)) {
							throw new IllegalStateException("Not connected");
						}
						return null;
					}
				}, MoreExecutors.directExecutor());
			}

			@Override
			public ListenableFuture<Void> disconnect() {
				return Futures.transform(actor.disconnect(), new Function<Boolean, Void>() {
					@Override
					public Void apply(Boolean disconnected) {
						return null;
					}
				}, MoreExecutors.directExecutor());
			}
		});
	}

	/**
	 * Builds a started machine in Disconnected. The network monitor may be null: then only the
	 * session decides.
	 */
	public static XmppSlaveFSM create(final WiperSessionFSM master, final ConnectivityState monitor, final Controller controller) {
		final StateMachineBuilder<XmppSlaveFSM, State, Event, Void> builder =
				StateMachineBuilderFactory.create(XmppSlaveFSM.class, State.class, Event.class, Void.class);

		final FsmAction scheduleConnect = FsmAction.fromAction(new AnonymousAction() {
			@Override
			public void execute(Object from, Object to, Object event, Object context, StateMachine fsm) {
				final XmppSlaveFSM slave = (XmppSlaveFSM) fsm;
				Futures.addCallback(controller.scheduleConnect(), new FutureCallback<Void>() {
					@Override
					public void onSuccess(Void result) {
						slave.fire(Event.Connected);
					}

					@Override
					public void onFailure(Throwable t) {
						slave.fire(Event.ConnectFailed);
					}
				}, MoreExecutors.directExecutor());
			}
		});
		builder.onEntry(State.Connecting).perform(scheduleConnect);
		builder.onEntry(State.Connected).perform(FsmAction.fromAction(new AnonymousAction() {
			@Override
			public void execute(Object from, Object to, Object event, Object context, StateMachine fsm) {
				controller.startSync();
			}
		}));
		final FsmAction disconnect = FsmAction.fromAction(new AnonymousAction() {
			@Override
			public void execute(Object from, Object to, Object event, Object context, StateMachine fsm) {
				controller.disconnect();
			}
		});

		builder.externalTransition().from(State.Disconnected).to(State.Connecting).on(Event.Connect);
		builder.externalTransition().from(State.Connecting).to(State.Connected).on(Event.Connected);
		// A failed attempt is retried, after the next back-off delay, while there is network.
		builder.internalTransition().within(State.Connecting).on(Event.ConnectFailed)
				.when(new NetworkCondition(monitor, true)).perform(scheduleConnect);
		builder.externalTransition().from(State.Connecting).to(State.Disconnected).on(Event.ConnectFailed)
				.when(new NetworkCondition(monitor, false));
		builder.externalTransition().from(State.Connected).to(State.Connecting).on(Event.Disconnected);
		builder.externalTransition().from(State.Connected).to(State.Connecting).on(Event.PingTimeout).perform(disconnect);
		builder.externalTransition().from(State.Connecting).to(State.Disconnected).on(Event.Disconnect).perform(disconnect);
		builder.externalTransition().from(State.Connected).to(State.Disconnected).on(Event.Disconnect).perform(disconnect);

		final XmppSlaveFSM slave = builder.newStateMachine(State.Disconnected);
		slave.start();

		master.addTransitionCompleteListener(new StateMachine.TransitionCompleteListener<WiperSessionFSM, WiperSessionFSM.State, WiperSessionFSM.Event, Void>() {
			@Override
			public void transitionComplete(StateMachine.TransitionCompleteEvent<WiperSessionFSM, WiperSessionFSM.State, WiperSessionFSM.Event, Void> event) {
				final WiperSessionFSM.State target = event.getTargetState();
				if (target == WiperSessionFSM.State.Binded && (monitor == null || monitor.isConnected())) {
					slave.fire(Event.Connect);
				} else if (target == WiperSessionFSM.State.LoggedOut || target == WiperSessionFSM.State.LoggingOut) {
					slave.fire(Event.Disconnect);
				}
			}
		});
		if (monitor != null) {
			monitor.addObserver(new Observer<ConnectivityState>() {
				@Override
				public void handleUpdate(ConnectivityState state) {
					if (state.isConnected() && master.getCurrentState() == WiperSessionFSM.State.Binded) {
						slave.fire(Event.Connect);
					}
				}
			});
		}
		return slave;
	}

	static final class NetworkCondition extends org.squirrelframework.foundation.fsm.AnonymousCondition<Void> {
		private final ConnectivityState monitor;
		private final boolean connected;

		NetworkCondition(ConnectivityState monitor, boolean connected) {
			this.monitor = monitor;
			this.connected = connected;
		}

		@Override
		public boolean isSatisfied(Void context) {
			return (monitor == null || monitor.isConnected()) == connected;
		}
	}
}
