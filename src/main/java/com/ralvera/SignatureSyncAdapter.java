/*
 * Keeps the current signature function string up to date from three sources and notifies observers
 * when it changes. A sync requests it from the server, a YoutubeSignatureChanged event pushes it,
 * and YoutubeSignatureStorage updates supply a stored value. The server and event paths also write
 * the new value into storage as its single entry before notifying.
 */
package com.ralvera;

import com.ralvera.core.AbstractSyncAdapter;
import com.ralvera.core.connection.Event;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.utils.observers.Observer;

public final class SignatureSyncAdapter extends AbstractSyncAdapter implements Observable<SignatureSyncAdapter> {

    private static final GetSigFunction.GetSigFunctionCommand signatureRequest =
            new GetSigFunction.GetSigFunctionCommand();
    private final WiperClientApi session;
    private final ObservableValue<SignatureSyncAdapter> signatureObservable = ObservableValue.of(this);
    private final SignatureFetchCallback signatureListener = new SignatureFetchCallback();
    /**
     * Read directly by other classes and written by all three update paths.
     */
    public String signatureFunction = "";
    private final YoutubeSignatureStorage storage;

    public SignatureSyncAdapter(final WiperClientApi session, final YoutubeSignatureStorage storage) {
        super(session.getCallbackExecutor());
        this.session = session;
        this.storage = storage;
        // Both hooks are attached in the constructor, so stored values and events can update the
        // field from then on.
        this.storage.addObserver(new StoredSignatureObserver());
        this.session.getEventListenerRegistry().subscribe(new SignatureEventListener());
    }

    @Override
    protected final ListenableFuture<Boolean> doSync() {
        // Completes with true once SignatureFetchCallback has recorded and stored the fetched
        // value.
        return Futures.transform(this.session.getWiperApiConnection().executeRequest(signatureRequest), this.signatureListener);
    }

    @Override
    public final boolean addObserver(final Observer<? super SignatureSyncAdapter> observer) {
        return this.signatureObservable.addObserver(observer);
    }

    @Override
    public final void notifyObservers() {
        this.signatureObservable.notifyObservers();
    }

    @Override
    public final boolean removeObserver(final Observer<? super SignatureSyncAdapter> observer) {
        return this.signatureObservable.removeObserver(observer);
    }

    @Override
    public final String toString() {
        return "SignatureSyncAdapter";
    }

    final class SignatureFetchCallback implements Function<GetSigFunction.GetSigFunctionResult, Boolean> {
        private SignatureFetchCallback() {
        }

        @Override
        public final Boolean apply(final GetSigFunction.GetSigFunctionResult input) {
            SignatureSyncAdapter.this.signatureFunction = input.getSignatureFunction();
            SignatureSyncAdapter.this.storage.logger.error("new signature function has been stored");
            // Replacing all entries leaves this signature as the only one in storage.
            SignatureSyncAdapter.this.storage.replaceAll(Collections.singleton(new SignatureFunction(SignatureSyncAdapter.this.signatureFunction)));
            SignatureSyncAdapter.this.signatureObservable.notifyObservers();
            return true;
        }
    }

    final class StoredSignatureObserver implements Observer<YoutubeSignatureStorage> {

        @Override
        public void handleUpdate(final YoutubeSignatureStorage storage) {
            String possiblyNewSignature = null;
            // Takes the first stored value when storage isn't empty. With several entries, the
            // map's iteration order decides which one is used.
            if (storage.map.size() > 0) {
                possiblyNewSignature = storage.map.values().iterator().next().signatureFunction;
            } else {
                storage.logger.error("failed to get signature function from storage");
            }
            // A null or empty stored value keeps the current signature and notifies no one.
            if (StringUtils2.isNotEmpty(possiblyNewSignature)) {
                SignatureSyncAdapter.this.signatureFunction = possiblyNewSignature;
                SignatureSyncAdapter.this.signatureObservable.notifyObservers();
            }
        }
    }

    class SignatureEventListener implements EventListener {
        private final Logger log = LoggerFactory.getLogger(SignatureEventListener.class);

        @Override
        public void onEvent(final Object anyValue) {
            final Event event;
            // Only events accepted by apply are expected here; any other event fails the cast to
            // YoutubeSignatureChangedEvent.
            event = (Event) anyValue;
            log.error("Signature changed");
            final YoutubeSignatureChangedEvent changedEvent = (YoutubeSignatureChangedEvent) event;
            SignatureSyncAdapter.this.signatureFunction = changedEvent.getSignatureFunction();
            SignatureSyncAdapter.this.storage.logger.error("new signature function has been stored");
            // Same storage update and notification as SignatureFetchCallback.
            SignatureSyncAdapter.this.storage.replaceAll(Collections.singleton(new SignatureFunction(SignatureSyncAdapter.this.signatureFunction)));
            SignatureSyncAdapter.this.signatureObservable.notifyObservers();
        }

        @Override
        public boolean apply(final Object anyValue) {
            final Event event = (Event) anyValue;
            // Filter that admits only YoutubeSignatureChanged events; a value that isn't an Event
            // throws ClassCastException.
            return event.getType() == Event.Type.YoutubeSignatureChanged;
        }
    }
}
