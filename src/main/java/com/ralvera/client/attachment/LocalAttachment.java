package com.ralvera.client.attachment;

import com.ralvera.FlakeId;
import com.google.common.collect.ImmutableMap;
import com.ralvera.client.attachment.Attachment.Preview;
import com.ralvera.core.connection.UploadData;
import com.ralvera.utils.concurrent.ProgressListenableFuture;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public abstract class LocalAttachment implements Attachment, Preview
{
	private static final String DEFAULT_MEDIA_TYPE = "*/*";
	private static final Map<String, String> PREVIEW_MEDIA_TYPES = buildExtensionToMediaTypeMapping();
	
	@NonNull private final UploadData attachedData;
	
	public LocalAttachment(@NonNull UploadData attachedData)
	{
		if(attachedData == null)
			throw new NullPointerException("attachedData");
		
		this.attachedData = attachedData;
	}
	
	@NonNull
	protected UploadData getAttachedData()
	{
		return attachedData;
	}
	
	@Override
	public FlakeId getID()
	{
		return null;
	}
	
	public String getLocalUri()
	{
		return attachedData.getUri();
	}
	
	@Override
	public String getCacheID()
	{
		return attachedData.getUri();
	}
	
	@Override
	public int getWidth()
	{
		return 0;
	}
	
	@Override
	public int getHeight()
	{
		return 0;
	}
	
	@Override
	public String getFileName()
	{
		return attachedData.getName();
	}

	@Override
	public String getContentType()
	{
		String extension = getExtension();
		return getContentTypeForExtension(extension);
		
	}

	@Override
	public boolean isDownloading()
	{
		return false;
	}

	@Override
	public ProgressListenableFuture<File> download()
	{
		return attachedData.getAsFile();
	}

	@Override
	public List<Preview> getPreviews()
	{
		String extension = getExtension();
		// Each call returns a new single-element list holding this object, or the empty list when
		// the extension is not in the table.
		return isPreviewable(extension) ? Arrays.<Preview>asList(this) : Collections.<Preview>emptyList();
	}
	

	private String getExtension()
	{
		String fileName = getFileName();
		// With no dot, lastIndexOf gives -1, so the substring starts at 0 and the whole name is
		// treated as the extension; for example "photo.jpg" gives "jpg", "README" gives "README"
		// and "a.tar.gz" gives "gz".
		int indexOfLastDot = StringUtils.lastIndexOf(fileName, '.');
		
		return StringUtils.substring(fileName, indexOfLastDot + 1);
	}
	

	private static String getContentTypeForExtension(String extension)
	{
		String mediaType = PREVIEW_MEDIA_TYPES.get(extension);
		if(mediaType == null)
			mediaType = DEFAULT_MEDIA_TYPE;
		
		return mediaType;
	}
	
	private static boolean isPreviewable(String extension)
	{
		return PREVIEW_MEDIA_TYPES.containsKey(extension);
	}
	
	private static Map<String, String> buildExtensionToMediaTypeMapping()
	{
		return ImmutableMap.<String, String>of(
				"jpg", "image/jpeg",
				"png", "image/png",
				"gif", "image/gif",
				"bmp", "image/bmp"
				);
	}
}
