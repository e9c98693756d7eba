/*
 * Gives callers a future of a connected WiperClient by driving a WiperClientServiceFSM.
 * acquireClient runs as a task on the state machine's executor, returning the current client when
 * the machine is in HaveClient, and otherwise waiting for NoClient or HaveClient after posting
 * ClientRequested. connect stores an account first so the machine has one to build from.
 * shutdownClient posts DismissClient, starts the logout on the application's task runner and
 * blocks the caller for up to ten seconds.
 */
package com.ralvera;

import com.google.common.base.Optional;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.account.WiperAccount;
import com.ralvera.android.client.fsm.WiperClientServiceFSM;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFutureTask;

public class ClientHandle {

	static final Logger log = LoggerFactory.getLogger(ClientHandle.class);

	public final WiperClientServiceFSM fsm;

	public ClientHandle( WiperClientServiceFSM fsm){
		// Null is rejected here, so later uses of fsm need no checks.
		this.fsm = Preconditions.checkNotNull(fsm);
	}


	public static boolean hasAccount(){
		return PurchaseResult.hasAccount();
	}

	/**
	 * Stores the account (the login screen's) in the account slot and then gets its client: the
	 * state machine creates and connects the client of the stored account.
	 */
	public final ListenableFuture<WiperClient> connect(final WiperAccount account){
		PurchaseResult.getAccountSlot().createAccount(AccountController.AccountParams.of(account));
		return acquireClient();
	}

	public final ListenableFuture<WiperClient> acquireClient(){
		// The state check and the event posting run together as one task on fsm.executor, not on
		// the calling thread.
		ListenableFutureTask<ListenableFuture<WiperClient>> result = ListenableFutureTask.create(new Callable<ListenableFuture<WiperClient>>() {
			@Override
			public ListenableFuture<WiperClient> call(){
				ListenableFuture<WiperClient> client;
				if(fsm.getCurrentState() == WiperClientServiceFSM.State.HaveClient){
					client = Futures.immediateFuture(fsm.client.get());
				} else {
					// The waiter is registered before ClientRequested is posted below, so a
					// transition caused by that event is not missed.
					ListenableFuture<Pair<WiperClientServiceFSM.State, PurchaseResult>> futureState =
						StateWaiter.awaitStateWithContext(fsm, WiperClientServiceFSM.State.NoClient, WiperClientServiceFSM.State.HaveClient);

					client = Futures.transform(futureState, new Function<Pair<WiperClientServiceFSM.State, PurchaseResult>, WiperClient>() {
						@Override
						@SneakyThrows
						public WiperClient apply(Pair<WiperClientServiceFSM.State, PurchaseResult> pair){
							if(pair.getKey() == WiperClientServiceFSM.State.NoClient){
								log.debug("Client creation failed");
								// Throws the failure carried in the PurchaseResult, or an
								// IllegalStateException when it carries none; SneakyThrows lets a
								// checked Throwable leave apply, and the transform turns it into a
								// failed future.
								throw pair.getValue().error.or(new IllegalStateException("Failed to create client"));
							} else {
								log.debug("Client created and connected - returning result");
								return fsm.client.get();
							}
						}
					});

					fsm.post(WiperClientServiceFSM.Event.ClientRequested);
				}
				return client;
			}
		});

		fsm.executor.execute(result);

		// The task yields a future of a future; dereference flattens it so callers get one future
		// that completes with the client or its failure.
		return Futures.dereference(result);
	}

	public final void shutdownClient(){
		// The client is read before DismissClient is posted, so the logout below acts on the
		// client held at that moment.
		Optional<WiperClient> client = fsm.client;
		if(client.isPresent()){
			fsm.post(WiperClientServiceFSM.Event.DismissClient);

			try{
				final WiperClient wiperClient = client.get();
				final SettableFuture<ListenableFuture<Void>> settable = SettableFuture.create();

				// settable receives the logout future itself, or the exception thrown while
				// starting the logout.
				WiperApplication.getInstance().taskRunner.get().execute(new Runnable() {
					@Override
					public void run() {
						try{
							log.info("Starting shutdown procedure...");
							ListenableFuture<Void> future = wiperClient.logout(false);

							future.addListener(new Runnable() {
								@Override
								public void run(){
									log.info("Shutdown finished!");
								}
							}, BackgroundExecutors.getInstance());

							settable.set(future);
						} catch(Exception e){
							log.error("Failed to shutdown! {}", GeneralUtils.describeThrowable(e));
							settable.setException(e);
						}
					}
				});

				// Blocks the calling thread until the logout finishes, for at most ten seconds; a
				// timeout, interrupt or failure is only logged and the logout keeps running.
				Futures.dereference(settable).get(10L, TimeUnit.SECONDS);

			} catch(InterruptedException | ExecutionException | TimeoutException e){
				log.error("Client shutdown takes too long - main thread refuses to wait for it");
			}
		}
	}
}
