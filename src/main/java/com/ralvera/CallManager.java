/*
 * Tracks whether calls are in progress for a chat screen and passes that on to its own observers.
 * Once the app's call controller has a session, it observes the controller's registry. On each
 * registry update it recomputes inCall and notifies its observers. startCallChat starts a call
 * only when the controller holds no last call, and findActiveCall returns that last call only if
 * its peer is the chat's opponent.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.base.Predicate;
import com.google.common.base.Function;
import android.app.Activity;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.client.calls.Call;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallManager implements Observable<CallManager>, Observer {
    private static final Logger logger = LoggerFactory.getLogger(CallManager.class);
	private final Chat chat;
	private final ObservableValue<CallManager> observable = ObservableValue.of(this);
	public boolean observing = false;
	public boolean inCall = false;
	/**
	 * Absent when the application has no call controller; then updateState and subscribeToCalls do
	 * nothing.
	 */
	public final Optional<UiCallController> callController = Optional.fromNullable(WiperApplication.getInstance().callController);

	public CallManager(Chat aChat) {
		chat = aChat;
		subscribeToCalls();
	}
	
	private void updateState() {
		for (UiCallController controller : callController.asSet()) {
			// True when any call sits in the registry, not only one with this chat's opponent.
			inCall = chat != null && controller.hasSession() && !controller.getRegistry().isEmpty();
			notifyObservers();
		}
	}
	
	/**
	 * Safe to call again: observing prevents double registration, and without a session nothing is
	 * registered, so a later call can subscribe.
	 */
	public final void subscribeToCalls() {
		for (UiCallController controller : callController.asSet()) {
			if (controller.hasSession() && !observing) {
				controller.getRegistry().addObserver(this);
				observing = true;
			}
		}
		updateState();
	}
	
	public final void startCallChat(Activity from, boolean isVideo) {
		logger.info("start new {} call chat = {}", isVideo ? "video" : "audio", chat);
		
		// Starts a call when no controller exists or it has no last call; success only notifies
		// observers, and failure is logged.
		if (!(callController.isPresent() && callController.get().lastCall.isPresent())) {
			Futures.addCallback(UiUtils.startCallWithMode(from, chat.getOpponentID(), isVideo), new FutureCallback() {
				@Override public void onSuccess(Object result) {
					CallManager.this.notifyObservers();
				}

				@Override public void onFailure(Throwable t) {
					logger.error("failed to start {} call chat = {}", isVideo ? "video" : "audio", chat, t);
				}
			});
		}
	}

	@Override public void handleUpdate(Object subject) {
		updateState();
	}

	@Override
	public boolean addObserver(Observer<? super CallManager> observer) {
		return observable.addObserver(observer);
	}

	public final Optional<Call> findActiveCall() {
		return OptionalUtils.filterOptional(OptionalUtils.flatMapOptional(callController, new Function<UiCallController, Optional<Call>>() {
            @Override public Optional<Call> apply(final UiCallController input) {
                return input.lastCall;
            }
        }), new Predicate<Call>() {
            @Override public boolean apply(final Call input) {
                return ObjectUtils.equals(chat.getOpponentID(), input.getPeer().getPersonID());
            }
        });
	}

	@Override
	public void notifyObservers() {
		observable.notifyObservers();
	}

	@Override
	public boolean removeObserver(Observer<? super CallManager> observer) {
		return observable.removeObserver(observer);
	}
}
