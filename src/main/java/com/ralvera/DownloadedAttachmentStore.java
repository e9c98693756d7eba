/*
 * A persistent map from flake IDs to downloaded-attachment records, backed by the client
 * component's attachment persister and registered with that component when built. Observers are
 * kept by an observable that holds this store, so notifyObservers hands them the store itself.
 */
package com.ralvera;

import com.ralvera.utils.observers.Observer;

public final class DownloadedAttachmentStore extends AbstractPersistentMap<DownloadedAttachmentStore, FlakeId, DownloadedAttachment> {

	private final ObservableValue<DownloadedAttachmentStore>
	observable = ObservableValue.of(this);

	public DownloadedAttachmentStore(ClientComponent component) {
		super(component.getAttachmentStore());
		component.register(this);
	}

	@Override
	public final boolean addObserver(Observer<? super DownloadedAttachmentStore> observer) {
		return observable.addObserver(observer);
	}

	@Override
	public final void notifyObservers() {
		observable.notifyObservers();
	}

	@Override
	public final boolean removeObserver(Observer<? super DownloadedAttachmentStore> observer) {
		return observable.removeObserver(observer);
	}

}
