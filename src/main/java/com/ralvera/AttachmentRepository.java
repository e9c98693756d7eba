/*
 * Keeps full attachments keyed by ID in the client store's attachment storage. It registers itself
 * as a listener on the client store and exposes observer calls through a single ObservableValue.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;

public final class AttachmentRepository extends AbstractPersistentMap<AttachmentRepository, FlakeId, FullAttachment> {
    @Override
    public final boolean addObserver(final Observer<? super AttachmentRepository> observer) {
        return observers.addObserver(observer);
    }

    @Override
    public final void notifyObservers() {
        observers.notifyObservers();
    }

    @Override
    public final boolean removeObserver(final Observer<? super AttachmentRepository> observer) {
        return observers.removeObserver(observer);
    }

    public AttachmentRepository(final ClientStore clientStore) {
        super(clientStore.getAttachments());
        // Registration happens after super has bound the attachment storage, so the repository is
        // fully backed when events can reach it.
        clientStore.registerListener(this);
    }

    private final ObservableValue<AttachmentRepository> observers =
            ObservableValue.<AttachmentRepository>of(this);
}
