/*
 * Client-side view of an attachment: its identity, file name and content type, upload and download
 * state, a download that reports progress and yields a local file, and previews that can each be
 * downloaded the same way.
 */
package com.ralvera.client.attachment;

import com.ralvera.FlakeId;
import com.ralvera.utils.concurrent.ProgressListenableFuture;

import java.io.File;
import java.util.List;

public interface Attachment
{
	public FlakeId getID();
	
	public String getFileName();
	
	public String getContentType();
	
	public boolean isUploading();
	
	public boolean isDownloading();

	public ProgressListenableFuture<File> download();
	
	public ProgressListenableFuture<Attachment> getUploadProgress();
	
	public List<Preview> getPreviews();
	
	public interface Preview
	{
		public FlakeId getID();
		
		public String getCacheID();
		
		public int getWidth();
		
		public int getHeight();
		
		public boolean isDownloading();

		public ProgressListenableFuture<File> download();
	}
}
