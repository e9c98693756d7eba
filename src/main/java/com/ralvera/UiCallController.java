/*
 * Wraps a session CallController3 and adds UI behaviour on top of CallController. Registry, event
 * listener and observer calls are forwarded to the session, and setCallSource swaps it, rewiring
 * the end listener and observer delegate and publishing whether a session exists. initiateCall
 * must run on the main thread: it reuses a cached pending call promise for the contact's account,
 * drops that account's entries when the promise completes, and reports the result to a foreground
 * CallActivity. Incoming calls also open the call screen.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;
import com.google.common.base.Optional;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Table;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.call.CallActivity;
import com.ralvera.client.calls.Call;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;

public final class UiCallController extends CallController  implements CallController3, CallController3.CallEndListener {

    private final WiperApplication app;
    private CallController3 session;
    private final CallCache cache = new CallCache();

    /**
     * Relays the session's notifications to this controller's own observers.
     */
    private final ObservableDelegate<CallController3, CallController3> observers =
            new ObservableDelegate<CallController3, CallController3>(this);
    /**
     * Holds true while a session is set, false otherwise.
     */
    private final ObservableValue2<Boolean> sessionObservable = ObservableValue2.of(false);

    public UiCallController(final WiperApplication app) {
        super(app);
        this.app = app;
    }

    @Override
    public CallPromise initiateCall(final Contact contact, final boolean audioOnly) {
        // Main-thread guard; the cache below is read and replaced without locking, and its cleanup
        // runs on the main-thread executor.
        MainThreadExecutor.threadGuard.checkThread();

        // Without a session no call can start, so the shared EMPTY promise is returned.
        if (null == session) {
            return CallPromise.EMPTY;
        }

        CallPromise callPromise;

        // A second call to the same account while the first is pending returns the same promise
        // instead of starting another call.
        final Optional<CallPromise> local = cache.lookup(contact.getAccount());
        if (local.isPresent()) {
            callPromise = local.get();
        } else {
            final Optional<CallPromise> existing = cache.lookup(contact.getAccount());
            if (existing.isPresent()) {
                callPromise = existing.get();
            } else {
                callPromise = session.initiateCall(contact, audioOnly);
                // Only promises not already cancelled are cached.
                if (!callPromise.future.isCancelled()) {
                    // ImmutableTable cannot change, so a new table is built from all existing
                    // cells plus the new promise keyed by account and call ID.
                    final ImmutableTable.Builder<AccountId,String,CallPromise> builder = ImmutableTable.builder();

                    for (final Table.Cell<AccountId, String, CallPromise> cell : cache.entries.cellSet()) {
                        builder.put(cell);
                    }
                    cache.entries = builder.put(callPromise.contact.getAccount(),
                            callPromise.callID,
                            callPromise)
                            .build();

                    final CallPromise cachedPromise = callPromise;
                    // When the future completes, whether succeeded, failed or cancelled, every
                    // cell in that account's row is removed, e.g. {A:{id1}, B:{id2}} becomes
                    // {B:{id2}} after A's call completes.
                    callPromise.future.addListener(new Runnable() {
                        @Override
                        public void run() {
                            // Drop every cached entry of this account
                            final AccountId account = cachedPromise.contact.getAccount();
                            final ImmutableTable.Builder<AccountId, String, CallPromise> remaining = ImmutableTable.builder();
                            for (final Table.Cell<AccountId, String, CallPromise> cell : cache.entries.cellSet()) {
                                if (ObjectUtils.notEqual(cell.getRowKey(), account)) {
                                    remaining.put(cell);
                                }
                            }
                            cache.entries = remaining.build();
                        }
                    }, MainThreadExecutor.getInstance());
                }
            }
        }

        // Runs on the main thread; a foreground CallActivity gets the call, or null on failure. A
        // reused promise gets one more callback each time it is returned.
        Futures.addCallback(callPromise.future, new FutureCallback<Call>() {
            @Override
            public void onSuccess(@Nullable Call result) {
                for (CallActivity activity : OptionalUtils.filterByType(WiperApplication.getInstance().activityStack.foreground, CallActivity.class).asSet()) {
                    activity.onCallChanged(result);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                for (CallActivity activity : OptionalUtils.filterByType(WiperApplication.getInstance().activityStack.foreground, CallActivity.class).asSet()) {
                    activity.onCallChanged(null);
                }
            }
        }, MainThreadExecutor.getInstance());

        return callPromise;
    }

    @Override
    public void setEventListener(Optional<CallEventListener> listener) {
        for (final CallController3 s : Optional.fromNullable(session).asSet()) {
            s.setEventListener(listener);
        }
    }

    @Override
    public void setEndListener(CallEndListener listener) {
        // This controller registers itself as the session's end listener, so outside code may not
        // replace it.
        throw Exceptions.unsupported("You are not allowed to do so!");
    }

    @Override
    public void setCallSource(CallController3 callSource) {
        // The superclass moves the registry observer first; then the old session's end listener
        // and observer delegate are detached before the session is swapped.
        super.setCallSource(callSource);

        if (null != session) {
            session.setEndListener(null);
            session.removeObserver(observers);
        }

        this.session = callSource;

        if (null != session) {
            session.setEndListener(this);
            session.addObserver(observers);
        }
        sessionObservable.set(null != session);
    }

    public ObservableValue2<Boolean> getSessionObservable() {
        return sessionObservable;
    }

    @Override
    public boolean addObserver(Observer<? super CallController3> observer) {
        return observers.addObserver(observer);
    }

    @Override
    public void onIncomingCall(final Call call) {
        // Ringing starts regardless; the call screen opens only when a session can supply the call
        // ID.
        super.onIncomingCall(call);
        if (null != session) {
            final String callId = session.getRegistry().getCallID(call);
            app.navigator.navigateToCallScreen(callId, call.isVideoCall());
        }
    }

    public boolean hasSession() {
        return session != null;
    }

    @Override
    public CallRegistry getRegistry() {
        // Null when no session is set.
        return null == session ? null : session.getRegistry();
    }

    @Override
    public Optional<CallEventListener> getEventListener() {
        return OptionalUtils.flatMapOptional(Optional.fromNullable(session), new Function<CallController3, Optional<CallEventListener>>() {
            @Override
            public Optional<CallEventListener> apply(@Nonnull CallController3 contactLookupService) {
                return contactLookupService.getEventListener();
            }
        });
    }

    @Override
    public void notifyObservers() {
        observers.notifyObservers();
    }

    @Override
    public boolean removeObserver(Observer<? super CallController3> observer) {
        return observers.removeObserver(observer);
    }

    /**
     *  TODO : call cache instances?
     */
    final class CallCache {
        /**
         * Rows are account IDs, columns call IDs.
         */
        ImmutableTable<AccountId, String, CallPromise> entries = ImmutableTable.of();

        /**
         * Returns the first promise in the account's row, absent when the row is missing; a null
         * account throws NullPointerException.
         */
        public Optional<CallPromise> lookup(AccountId account) {
            Preconditions.checkNotNull(account);
            final ImmutableMap<String, CallPromise> cellMap =
                    (ImmutableMap<String, CallPromise>) entries.rowMap().get(account);
            // firstNonNull substitutes an empty map when the account has no row.
            return CollectionUtils2.firstOrAbsent(
                    MoreObjects.firstNonNull(cellMap, ImmutableMap.<String, CallPromise>of()).entrySet())
                    .transform(FunctionCombinators.<CallPromise>entryValue());
        }
    }
}
