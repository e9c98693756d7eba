/*
 * Resolves attachments to local files under the attachment cache directory and downloads them when
 * needed, keeping one in-flight future per attachment ID. get validates the attachment and reuses
 * a pending future if there is one. Otherwise it creates a future: an existing cached file
 * completes at once, and a missing one is downloaded by the file-storage connection into a freshly
 * made directory. The future is recorded in ongoingDownloads until it finishes. Observers are
 * notified on every add and remove, which is how isDownloading callers learn of changes.
 */
package com.ralvera.client.attachment;

import com.ralvera.FlakeId;
import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.ralvera.client.WiperClientContext;
import com.ralvera.core.struct.TAttachment;
import com.ralvera.core.struct.TFullAttachment;
import com.google.common.util.concurrent.MoreExecutors;
import com.ralvera.utils.concurrent.ProgressListenableFuture;
import com.ralvera.utils.concurrent.ProgressListenableFutures;
import com.ralvera.utils.observers.Observable;
import com.ralvera.utils.observers.ObservableSupport;
import com.ralvera.utils.observers.Observer;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentFileProvider implements Observable<AttachmentFileProvider>
{
	private static final Logger log = LoggerFactory.getLogger(AttachmentFileProvider.class);

	private final WiperClientContext context;
	
	/**
	 * Read once in the constructor from the context's cache layout.
	 */
	private final File attachmentsCacheRoot;
	private final FileNameEscape fileNameEscape = new AndroidFileNameEscape();
	/**
	 * Completion listeners run on whichever thread completes the future, or immediately inside
	 * addListener if the future is already done.
	 */
	private final Executor executor = MoreExecutors.directExecutor();
	
	private final ObservableSupport<AttachmentFileProvider> observableSupport = new ObservableSupport<>(this);
	/**
	 * Pending futures by attachment ID; all access synchronizes on this map itself.
	 */
	private final Map<FlakeId, ProgressListenableFuture<File>> ongoingDownloads = Maps.newHashMap();
	
	
	public AttachmentFileProvider(WiperClientContext context)
	{
		this.context = Validate.notNull(context);
		
		attachmentsCacheRoot = this.context.getCacheLayout().getAttachmentCacheDir();
	}

	public ProgressListenableFuture<File> get(TAttachment attachment)
	{
		Validate.notNull(attachment);
		// Throws IllegalArgumentException unless getID and getVPath are non-null; the ID builds
		// the cache path and getVPath is the download source.
		Validate.isTrue(isValidAttachment(attachment));
		
		synchronized (ongoingDownloads)
		{
			final FlakeId attachmentID = attachment.getID();
			// A second call for the same ID while this future is pending returns this future and
			// does not start another download.
			ProgressListenableFuture<File> result = ongoingDownloads.get(attachmentID);
			
			if(result == null)
			{
				result = getDownloadedFileOrStartDownloading(attachment);
				
				ongoingDownloads.put(attachmentID, result);
				observableSupport.notifyObservers();
				
				// When the future is already complete, as for a cached file, the direct executor
				// runs this listener at once on this thread. The listener re-enters the held lock
				// and removes the entry before get returns, and observers are notified twice.
				result.addListener(new Runnable() {	
					@Override
					public void run()
					{
						synchronized (ongoingDownloads)
						{
							ongoingDownloads.remove(attachmentID);
							
						}
						
						observableSupport.notifyObservers();
					}
				}, executor);
			}
			
			return result;
		}
	}
	
	public boolean isDownloading(TAttachment attachment)
	{
		synchronized (ongoingDownloads)
		{
			return ongoingDownloads.containsKey(attachment.getID());
		}
	}

	private ProgressListenableFuture<File> getDownloadedFileOrStartDownloading(TAttachment attachment)
	{
		File attachmentFile = getFileForAttachment(attachment);

		// Any existing regular file at the path counts as downloaded; a directory of that name
		// does not count as a hit.
		if(attachmentFile.exists() && !attachmentFile.isDirectory())
		{
			return ProgressListenableFutures.immediateFuture(attachmentFile);
		}
		else
		{
			return downloadFile(attachment, attachmentFile);
		}
	}

	private File getFileForAttachment(TAttachment attachment)
	{	
		// The path is <cache root>/<attachment ID>/<escaped name>, so identical names from
		// different attachments land in separate directories.
		return new File(attachmentsCacheRoot.getAbsolutePath() + File.separator + attachment.getID() + File.separator + getFilename(attachment));
	}
	
	private String getFilename(TAttachment attachment)
	{
		String attachmentFileName = attachment.getOriginalName();
		
		// Null or blank names fall back to "attachment"; an error is logged only when the
		// attachment is a full one.
		if(StringUtils.isBlank(attachmentFileName))
		{
			if(attachment instanceof TFullAttachment)
				log.error("Blank originalName of full attachment " + attachment);
			
			attachmentFileName = "attachment";
		}
		
		return fileNameEscape.apply(attachmentFileName);
	}

	private ProgressListenableFuture<File> downloadFile(TAttachment attachment, File attachmentFile)
	{
		File attachmentDirectory = attachmentFile.getParentFile();
		if(!attachmentDirectory.exists())
		{
			try
			{
				FileUtils.forceMkdir(attachmentDirectory);
			}
			catch (IOException e)
			{
				// A directory creation failure is returned as a failed future rather than thrown,
				// so callers handle it like a failed download.
				return ProgressListenableFutures.immediateFailedFuture(e);
			}
		}
		
		return context.getFileStorageConnection().downloadFile(attachment.getVPath(), attachmentFile);
	}

	private boolean isValidAttachment(TAttachment attachment)
	{
		return (attachment.getID() != null) && (attachment.getVPath() != null);
	}
	
	/////// Observable
	@Override
	public void addObserver(Observer<? super AttachmentFileProvider> observer)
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
	public void removeObserver(Observer<? super AttachmentFileProvider> observer)
	{
		observableSupport.removeObserver(observer);
	}

	@Override
	public void removeObservers()
	{
		observableSupport.removeObservers();
	}
	
	public static interface FileNameEscape extends Function<String, String>
	{
	}
	
	private static class AndroidFileNameEscape implements FileNameEscape
	{
		private static final String RESTRICTED_CHARS = "|\\?*<\":>+[]/'";
		/**
		 * It has the same length as RESTRICTED_CHARS, so replaceChars maps every restricted
		 * character to '_' rather than deleting it; for example "a/b?.png" becomes "a_b_.png".
		 */
		private static final String SAFE_REPLACEMENT = StringUtils.repeat('_', RESTRICTED_CHARS.length());
		
		@Override
		public String apply(String input)
		{
			return StringUtils.replaceChars(input, RESTRICTED_CHARS, SAFE_REPLACEMENT);
		}
	}
}
