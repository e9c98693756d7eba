/*
 * Persistent store of full attachments keyed by FlakeId, backed by the cache's attachment store
 * and keeping its own list of observers. The constructor passes that store to the parent and
 * registers this object as a cache listener; the Observable methods only forward to
 * ObservableSupport.
 */
package com.ralvera.client.attachment;

import com.ralvera.FlakeId;
import com.ralvera.client.cache.Cache;
import com.ralvera.core.storage.SimplePersistentStorage;
import com.ralvera.core.struct.TFullAttachment;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

public class AttachmentStorage extends SimplePersistentStorage<AttachmentStorage, FlakeId, TFullAttachment>
{
	private final ObservableSupport<AttachmentStorage> observableSupport;
	
	public AttachmentStorage(Cache cache)
	{
		super(cache.getAttachmentStore());
		observableSupport = ObservableSupport.of(this);
		// This runs after observableSupport is assigned, so a callback from the cache into the
		// observable methods finds it initialized.
		cache.addListener(this);
	}
	
	///// Observable
	@Override
	public void addObserver(Observer<? super AttachmentStorage> observer)
	{
		observableSupport.addObserver(observer);
	}

	@Override
	public void notifyObservers()
	{
		observableSupport.notifyObservers();
	}

	@Override
	public int observersCount()
	{
		return observableSupport.observersCount();
	}

	@Override
	public void removeObserver(Observer<? super AttachmentStorage> observer)
	{
		observableSupport.removeObserver(observer);
	}

	@Override
	public void removeObservers()
	{
		observableSupport.removeObservers();
	}
	
	
	
}
