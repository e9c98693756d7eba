/*
 * Drives a session client's lifecycle as a squirrel-foundation state machine whose entry and
 * transition actions call back into a SessionHandler. createStateMachine builds one machine per
 * handler. Two composite states group the login steps (connect, authenticate, check server config)
 * and the logged-in steps (start session, bind, poll). The entry action of each substate issues
 * that step's handler request. Outside code fires Events as replies arrive, the machine picks the
 * transition, and the handler starts the next step. Every action captures the same handler, and
 * the machine starts in LoggedOut, where nothing runs until StartConnection.
 */
package com.ralvera.core.connection.wiper.session;

import com.ralvera.FsmAction;
import com.ralvera.SessionHandler;
import com.ralvera.VoidContextStateMachine;

import org.squirrelframework.foundation.fsm.AnonymousAction;
import org.squirrelframework.foundation.fsm.HistoryType;
import org.squirrelframework.foundation.fsm.StateMachine;
import org.squirrelframework.foundation.fsm.StateMachineBuilder;
import org.squirrelframework.foundation.fsm.StateMachineBuilderFactory;

/**
 * Typed on itself, its State and Event enums, with a Void context supplied through
 * VoidContextStateMachine.
 */
public class WiperSessionFSM extends VoidContextStateMachine<WiperSessionFSM, WiperSessionFSM.State, WiperSessionFSM.Event> {
	
	/**
	 * Callers go through createStateMachine; the builder is given this class and builds the
	 * instance itself.
	 */
	protected WiperSessionFSM() { /* extend only */	}
	
	public static WiperSessionFSM createStateMachine(final SessionHandler handler) {
		// The context type is Void, so actions get no context object and take everything from the
		// captured handler.
		final StateMachineBuilder<WiperSessionFSM, WiperSessionFSM.State, WiperSessionFSM.Event, Void> builder = 
				StateMachineBuilderFactory.create(WiperSessionFSM.class, State.class, Event.class, Void.class);		
				
		// HistoryType.NONE makes every entry into LoggingIn start at its first child,
		// StartingConnection. Each login attempt, including one after an auth-required error,
		// therefore begins with handler.connect(). Transitions declared on LoggingIn apply from
		// whichever child is active.
		builder.defineSequentialStatesOn(State.LoggingIn, HistoryType.NONE,
				new State[] { State.StartingConnection, State.Authenticating, State.WaitingForServerInfo });
		// Likewise every entry into LoggedIn starts at RestoringSession; the later children are
		// reached only through the child transitions declared below.
		builder.defineSequentialStatesOn(State.LoggedIn, HistoryType.NONE,
				new State[] { State.RestoringSession, State.BindingSession, State.Binded });

		builder.onEntry(State.StartingConnection).perform(FsmAction.fromAction(new AnonymousAction() {				
			@Override
			public void execute(Object aFrom, Object aTo, Object aEvent, Object aContext, StateMachine aStateMachine) {
				// Runs on each entry, including when a transition targets LoggingIn as a whole
				// rather than this child.
				handler.connect();				
			}
		}));
		builder.onEntry(State.Authenticating).perform(FsmAction.fromAction(new AnonymousAction() {				
			@Override
			public void execute(Object aFrom, Object aTo, Object aEvent, Object aContext, StateMachine aStateMachine) {
				// Reached when StartingConnection or WaitingForServerInfo gets
				// ConnectWithoutCookies.
				handler.login();				
			}
		}));
		builder.onEntry(State.WaitingForServerInfo).perform(FsmAction.fromAction(new AnonymousAction() {				
			@Override
			public void execute(Object aFrom, Object aTo, Object aEvent, Object aContext, StateMachine aStateMachine) {
				// In the declared transitions this state is entered only from StartingConnection
				// on ConnectWithCookies, so login() is skipped on that path.
				handler.checkServerConfig();				
			}
		}));
		builder.onEntry(State.RestoringSession).perform(FsmAction.fromAction(new AnonymousAction() {				
			@Override
			public void execute(Object aFrom, Object aTo, Object aEvent, Object aContext, StateMachine aStateMachine) {
				// Runs on every entry into LoggedIn. Either reply, CreatedNewSession or
				// RestoredPreviousSession, moves on to BindingSession.
				handler.startSession();				
			}
		}));
		builder.onEntry(State.BindingSession).perform(FsmAction.fromAction(new AnonymousAction() {				
			@Override
			public void execute(Object aFrom, Object aTo, Object aEvent, Object aContext, StateMachine aStateMachine) {
				// Entered from RestoringSession, and again from Binded on SessionExpired. A
				// RequestTimeout here repeats the bind through bindAgain without re-entering.
				handler.bindSession();				
			}
		}));
		builder.onEntry(State.Binded).perform(FsmAction.fromAction(new AnonymousAction() {				
			@Override
			public void execute(Object aFrom, Object aTo, Object aEvent, Object aContext, StateMachine aStateMachine) {
				// When coming from BindingSession, this runs after the transition's onStarted()
				// action, because squirrel runs transition actions before entry actions.
				handler.startPolling();				
			}
		}));
		builder.onEntry(State.LoggingOut).perform(FsmAction.fromAction(new AnonymousAction() {				
			@Override
			public void execute(Object aFrom, Object aTo, Object aEvent, Object aContext, StateMachine aStateMachine) {
				// Only the LoggedOut event completes this state; its transition then calls
				// disconnect().
				handler.logout();
			}
		}));
		
		//==============================================================================================
		// LoggedOut
		//==============================================================================================
		builder.externalTransition().
				from(State.LoggedOut).to(State.LoggedOut).on(Event.InvalidProfile).
					perform(FsmAction.fromAction(new AnonymousAction() {				
						@Override
						public void execute(Object aFrom, Object aTo, Object aEvent, Object aContext, StateMachine aStateMachine) {
							// The external self-transition exits and re-enters LoggedOut, which
							// has no entry or exit action, so disconnect() is the only handler
							// call.
							handler.disconnect();
						}
					}));

		
		// The only way out of LoggedOut. Entering LoggingIn runs StartingConnection's entry, which
		// calls connect().
		builder.externalTransition().
				from(State.LoggedOut).to(State.LoggingIn).on(Event.StartConnection);

		
		//==============================================================================================
		// LoggingIn
		//==============================================================================================
		// ============= transitions to LoggedOut	
		builder.externalTransition().
				from(State.LoggingIn).to(State.LoggedOut).on(Event.InitialConnectingTimeout);

		// Leaving LoggingIn on these errors makes no handler call, so no disconnect() is issued on
		// these paths.
		builder.externalTransition().
				from(State.LoggingIn).to(State.LoggedOut).on(Event.ConnectionError);
			
		// Declared on the parent, these transitions also apply from Authenticating and
		// WaitingForServerInfo. GotServerInfo thus reaches LoggedIn from any login substate.
		// Logout here goes straight to LoggedOut without the logout() request that LoggedIn's path
		// makes.
		builder.externalTransition().
				from(State.LoggingIn).to(State.LoggedOut).on(Event.RequestTimeout);
			
		// ============= transitions to LoggedIn
		builder.externalTransition().
				from(State.LoggingIn).to(State.LoggedIn).on(Event.GotServerInfo);			

		// ============= on-Logout transition
		builder.externalTransition().
				from(State.LoggingIn).to(State.LoggedOut).on(Event.Logout);
		
		// ============= on-Disconnect transition
		builder.externalTransition().
				from(State.LoggingIn).to(State.LoggedOut).on(Event.Disconnect);	

		//==============================================================================================
		//	==== StartingConnection
		//==============================================================================================
		
		// ============= transitions to WaitingForServerInfo	
		builder.externalTransition().
				from(State.StartingConnection).to(State.WaitingForServerInfo).on(Event.ConnectWithCookies);
		
		// ============= transitions to Authenticating	
		builder.externalTransition().
				from(State.StartingConnection).to(State.Authenticating).on(Event.ConnectWithoutCookies);
			
		//==============================================================================================
		//	==== WaitingForServerInfo
		//==============================================================================================
		builder.externalTransition().
				from(State.WaitingForServerInfo).to(State.Authenticating).on(Event.ConnectWithoutCookies);			
		
	    
		//==============================================================================================
		// LoggedIn
		//==============================================================================================
		
		// ============= on auth-required error, log in again			
		builder.externalTransition().
				from(State.LoggedIn).to(State.LoggingIn).on(Event.GotAuthRequiredError);
	
		// ============= on Logout transition			
		builder.externalTransition().
				from(State.LoggedIn).to(State.LoggingOut).on(Event.Logout);
				
		// ============= on-Disconnect transition	
		builder.externalTransition().
				from(State.LoggedIn).to(State.LoggedOut).on(Event.Disconnect);	
		
		// ============= on connection error	
		builder.externalTransition().
				from(State.LoggedIn).to(State.LoggedOut).on(Event.ConnectionError);	
		
		//==============================================================================================
		//	==== RestoringSession
		//==============================================================================================
		
		builder.externalTransition().
				from(State.RestoringSession).to(State.BindingSession).on(Event.CreatedNewSession);
			
		// No RequestTimeout transition is declared for RestoringSession or for its parent
		// LoggedIn, so only BindingSession and Binded react to that event inside LoggedIn.
		builder.externalTransition().
				from(State.RestoringSession).to(State.BindingSession).on(Event.RestoredPreviousSession);
		
		//==============================================================================================
		// BindingSession
		//==============================================================================================
		
		// ============= to Binded state
		builder.externalTransition().
				from(State.BindingSession).to(State.Binded).
				on(Event.SessionStarted).perform(FsmAction.fromAction(new AnonymousAction() {				
					@Override
					public void execute(Object aFrom, Object aTo, Object aEvent, Object aContext, StateMachine aStateMachine) {
						handler.onStarted();
					}
				}));
		
		// Both events notify the handler the same way, and onStarted() runs before Binded's entry
		// starts the first poll.
		builder.externalTransition().
				from(State.BindingSession).to(State.Binded).
				on(Event.SessionRestarted).perform(FsmAction.fromAction(new AnonymousAction() {				
					@Override
					public void execute(Object aFrom, Object aTo, Object aEvent, Object aContext, StateMachine aStateMachine) {
						handler.onStarted();
					}
				}));
			
		//==============================================================================================
		// Binded
		//==============================================================================================
		
		// ============= expire session
		builder.externalTransition().
				from(State.Binded).to(State.BindingSession).on(Event.SessionExpired);
			
		// ============= on polling: the next poll
		final FsmAction pollAgain = FsmAction.fromAction(new AnonymousAction() {				
			// Internal, so Binded is not left: squirrel's external self-transition enters the
			// state twice, which started two polls at once on every poll's answer.
			@Override
			public void execute(Object aFrom, Object aTo, Object aEvent, Object aContext, StateMachine aStateMachine) {
				handler.startPolling();
			}
		});
		// Each GotPollingResponse, and each RequestTimeout while Binded, issues one new poll
		// through pollAgain alone. LoggedIn's Logout, Disconnect, ConnectionError and
		// GotAuthRequiredError transitions still apply here.
		builder.internalTransition().within(State.Binded).on(Event.GotPollingResponse).perform(pollAgain);
		
		// the binding step's request timeout: bind again
		final FsmAction bindAgain = FsmAction.fromAction(new AnonymousAction() {				
			// Internal like pollAgain: a RequestTimeout (fired after the back-off) retries the bind
			// once; the same event in the login substates instead drops the machine to LoggedOut.
			@Override
			public void execute(Object aFrom, Object aTo, Object aEvent, Object aContext, StateMachine aStateMachine) {
				// Repeats the request that BindingSession's entry made. The state stays
				// BindingSession until SessionStarted, SessionRestarted or one of LoggedIn's
				// parent transitions fires.
				handler.bindSession();
			}
		});
		
		// ============= on request timeout (poll again)
		builder.internalTransition().within(State.Binded).on(Event.RequestTimeout).perform(pollAgain);
		
		// ============= on request timeout (bind again)
		builder.internalTransition().within(State.BindingSession).on(Event.RequestTimeout).
				perform(bindAgain);
			
		//==============================================================================================
		// LoggingOut
		//==============================================================================================
		
		// =============  to LoggedOut
		builder.externalTransition().
			from(State.LoggingOut).to(State.LoggedOut).on(Event.LoggedOut).
				perform(FsmAction.fromAction(new AnonymousAction() {				
					@Override
					public void execute(Object aFrom, Object aTo, Object aEvent, Object aContext, StateMachine aStateMachine) {
						handler.disconnect();	
					}
				}));	
		
		// LoggedOut has no entry action, so starting the machine makes no handler call.
		return builder.newStateMachine(State.LoggedOut);
	}
	
	/**
	 * LoggingIn and LoggedIn are composites. Their children are listed in the order given to
	 * defineSequentialStatesOn, and the first of each group is the one entered.
	 */
	public static enum State  { LoggedOut, LoggingIn, StartingConnection, Authenticating, WaitingForServerInfo, LoggedIn, RestoringSession, BindingSession, Binded, LoggingOut };
	/**
	 * LoggedOut names both a state and an event; the event is the one that ends LoggingOut.
	 */
	public static enum Event  { StartConnection, InvalidProfile, ConnectWithCookies, ConnectWithoutCookies, 
								ConnectionError, InitialConnectingTimeout, GotServerInfo,
								CreatedNewSession, RestoredPreviousSession, SessionStarted, SessionRestarted, SessionExpired,  
								GotPollingResponse, GotAuthRequiredError, RequestTimeout, 
								Logout, LoggedOut, Disconnect };
	
}
