/*
 * Tracks calls still being built, as CallFuture entries in an observable list that can be matched
 * by call id or by opponent person id. addPeer submits the callable that builds the WebRtcCall,
 * and it appends the future to the list on the executor. When the call is built, the entry is
 * removed, the call is started with any stored CallParameters, and the pending signaling messages
 * are replayed to it. Removals are also posted to the executor, while findPeer reads the list
 * snapshot directly on the caller's thread.
 */
package com.ralvera;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.base.Predicate;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.ralvera.core.protocol.sapog.SignalingMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;

public final class PeerRegistry {
    private static final Function<CallFuture, String> idFunction = new Function<CallFuture, String>() {
        @Override public String apply(@Nonnull CallFuture input) {
            return input.callId;
        }
    };

    private static final Function<CallFuture, AccountId> keyFunction = new Function<CallFuture, AccountId>() {
        @Override public AccountId apply(@Nonnull CallFuture input) {
            return input.opponent.getPersonID();
        }
    };

    private final ListeningScheduledExecutorService executor;

    /**
     * The list is changed only inside tasks posted to the executor; findPeer reads its snapshot.
     */
    final ObservableCollections.ObservableList<CallFuture> peers = ObservableCollections.observableList(new ArrayList<CallFuture>());

    /**
     * Matches a CallFuture whose opponent person id equals the given id.
     */
    static Predicate<CallFuture> predicateByKey(final AccountId id) {
        return Predicates.compose(Predicates.equalTo(id), keyFunction);
    }

    static Predicate<CallFuture> predicateById(final String id) {
        return Predicates.compose(Predicates.equalTo(id), idFunction);
    }

    public PeerRegistry(ListeningScheduledExecutorService executor) {
        this.executor = executor;
    }

    public final CallFuture addPeer(final String callId, final CallOpponent opponent, Callable<WebRtcCall> callable) {
        // The callable runs on the executor, and the CallFuture wraps its result together with the
        // id and opponent.
        final CallFuture call = new CallFuture(callId, opponent, executor.submit(callable));
        // The append is posted rather than done inline, so a findPeer right after addPeer may not
        // see the entry yet.
        executor.execute(new Runnable() {
            @Override public void run() {
                peers.read(new Function<List<CallFuture>, Object>() {
                    @Override public Object apply(@Nonnull List<CallFuture> list) {
                        list.add(call);
                        return GeneralUtils.nullVoid;
                    }
                });
            }
        });
        Futures.addCallback(call, new FutureCallback<WebRtcCall>() {
            @Override public void onSuccess(@Nonnull WebRtcCall result) {
                // The entry is removed before the call is started, so lookups by id stop finding
                // the pending future.
                removePeer(call.callId);
                if (call.callParameters.isPresent()) {
                    // When the built call kept the registry id, a plain start is enough. Otherwise
                    // startWith also gets the first pending message that passes InitiateFilter, or
                    // absent if none does.
                    if (StringUtils2.areEqual(call.callId, result.getId())) {
                        result.start(call.callParameters.get());
                    }
                    else {
                        CallParameters callParameters = call.callParameters.get();
                        Optional<SignalingMessage> signalingMessage = Optional.fromNullable(CollectionUtils.find(
                                call.pendingMessages, new InitiateFilter(call, call.callId)));
                        result.startWith(callParameters, signalingMessage);
                    }
                }

                // Replays every pending message in stored order, whether or not CallParameters
                // were set; this includes one already passed to startWith.
                for (SignalingMessage message: call.pendingMessages) {
                    result.onSignalingMessage(message);
                }
            }

            @Override public void onFailure(@Nonnull Throwable t) {
                // On failure the entry is only removed, and pending messages are not delivered.
                removePeer(callId);
            }
        });
        return call;
    }

    public final void removePeer(final String callId) {
        executor.execute(new Runnable() {
            @Override public void run() {
                peers.read(new Function<List<CallFuture>, Object>() {
                    @Override public Object apply(@Nonnull List<CallFuture> items) {
                        // findPeer searches the snapshot and asSet yields zero or one entry, so
                        // with duplicate ids only the first match is removed.
                        for(CallFuture peer: findPeer(callId).asSet()) {
                            items.remove(peer);
                        }
                        return GeneralUtils.nullVoid;
                    }
                });
            }
        });
    }

    public final Optional<CallFuture> findPeer(String callId) {
        // A null default turns no match into absent; the first matching entry wins.
        return Optional.fromNullable(
                CollectionUtils.findOrDefault(peers.snapshot, predicateById(callId), null));
    }
}
