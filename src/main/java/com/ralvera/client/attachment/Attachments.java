/*
 * Entry point for stored attachments: it looks them up in AttachmentStorage and wraps each hit so
 * that download and progress calls go through one shared AttachmentFileProvider. Its observers are
 * notified when that file provider reports a change, relayed through the ObservableDelegate;
 * changes in the storage itself are not relayed by this class.
 */
package com.ralvera.client.attachment;

import com.ralvera.FlakeId;
import com.ralvera.client.WiperClientContext;
import com.ralvera.core.struct.TFullAttachment;
import com.ralvera.utils.observers.Observable;
import com.ralvera.utils.observers.ObservableDelegate;
import com.ralvera.utils.observers.Observer;

public class Attachments implements Observable<Attachments>
{
	private final ObservableDelegate<Attachments, AttachmentFileProvider> observableDelegate = new ObservableDelegate<>(this);
	private final AttachmentStorage storage;
	private final AttachmentsWrapper attachmentsWrapper;
	
	public boolean contains(FlakeId attachmentID)
	{
		return storage.contains(attachmentID);
	}
	
	/**
	 * Returns stored attachment with all action methods, or null if not found.
	 */
	public Attachment get(FlakeId attachmentID)
	{
		TFullAttachment attachment = storage.get(attachmentID);
		// Every call builds a new wrapper object around the stored data.
		return (attachment == null) ? null : attachmentsWrapper.wrap(attachment);
	}
	
	//// Observable
	
	@Override
	public void addObserver(Observer<? super Attachments> observer)
	{
		observableDelegate.addObserver(observer);
	}
	
	public Attachments(WiperClientContext context)
	{
		// The provider is held only by the wrapper and the observer link, so every attachment
		// obtained from this instance shares one download map.
		AttachmentFileProvider attachmentFileProvider = new AttachmentFileProvider(context);

		this.storage = new AttachmentStorage(context.getCache());
		this.attachmentsWrapper = new AttachmentsWrapper(attachmentFileProvider);
		
		attachmentFileProvider.addObserver(observableDelegate);
	}

	public AttachmentStorage getStorage()
	{
		return storage;
	}
	
	///// Observable
	public void handleUpdate(AttachmentFileProvider updatedObject)
	{
		observableDelegate.handleUpdate(updatedObject);
	}

	@Override
	public void notifyObservers()
	{
		observableDelegate.notifyObservers();
	}
	
	@Override
	public void removeObserver(Observer<? super Attachments> observer)
	{
		observableDelegate.removeObserver(observer);
	}

	@Override
	public void removeObservers()
	{
		observableDelegate.removeObservers();
	}
	
	@Override
	public int observersCount()
	{
		return observableDelegate.observersCount();
	}
	
}
