/*
 * Adapts core attachment structs to the Attachment and Preview interfaces and sends every download
 * and download-state query to one AttachmentFileProvider. A full attachment becomes an
 * AttachmentImpl whose previews come from PreviewWrapper. Each preview is downloaded under its own
 * ID and path, exactly like a full attachment.
 */
package com.ralvera.client.attachment;

import com.ralvera.FlakeId;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.ralvera.client.attachment.Attachment.Preview;
import com.ralvera.core.struct.TAttachment;
import com.ralvera.core.struct.TFullAttachment;
import com.ralvera.utils.concurrent.ProgressListenableFuture;

import java.io.File;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class AttachmentsWrapper
{

	@ToString
	private class AttachmentImpl implements Attachment
	{
		private final TFullAttachment data;
		@Getter private final List<Preview> previews;
		
		public AttachmentImpl(TFullAttachment data)
		{
			this.data = data;
			// Built once here as either an empty list or a Lists.transform view; the view creates
			// a new preview wrapper on each element access and reflects later changes to the
			// underlying list.
			this.previews = wrap(data.getPreviews());
		}
		
		@Override
		public FlakeId getID()
		{
			return data.getID();
		}
		
		
		@Override
		public String getFileName()
		{
			// A null original name becomes an empty string.
			return StringUtils.defaultString(data.getOriginalName());
		}
		
		
		@Override
		public String getContentType()
		{
			return data.getContentType();
		}
		
		
		@Override
		public boolean isUploading()
		{
			// Always false for stored attachments; getUploadProgress likewise returns null.
			return false;
		}
		
		
		@Override
		public boolean isDownloading()
		{
			return AttachmentsWrapper.this.attachmentFileProvider.isDownloading(data);
		}
		

		@Override
		public ProgressListenableFuture<File> download()
		{
			return AttachmentsWrapper.this.attachmentFileProvider.get(data);
		}
		

		@Override
		public ProgressListenableFuture<Attachment> getUploadProgress()
		{
			return null;
		}
	}
	
	
	@RequiredArgsConstructor
	private class AttachmentPreviewImpl implements Preview
	{
		private final TAttachment attachment;
		

		@Override
		public FlakeId getID()
		{
			return attachment.getID();
		}
		
		@Override
		public String getCacheID()
		{
			// The ID's string form serves as the cache key.
			return getID().toString();
		}
		
		@Override
		public int getWidth()
		{
			return attachment.getMetaInfo().getWidth();
		}
		
		@Override
		public int getHeight()
		{
			return attachment.getMetaInfo().getHeight();
		}
		
		
		@Override
		public boolean isDownloading()
		{
			return AttachmentsWrapper.this.attachmentFileProvider.isDownloading(attachment);
		}

		@Override
		public ProgressListenableFuture<File> download()
		{
			return AttachmentsWrapper.this.attachmentFileProvider.get(attachment);
		}
	}
	
	private class PreviewWrapper implements Function<TAttachment, Preview>
	{
		@Override
		public Preview apply(TAttachment input)
		{
			// The input's static type is TAttachment, so this call picks the preview overload, not
			// the public full-attachment wrap.
			return wrap(input);
		}
	}
	
	private final PreviewWrapper previewWrapper = new PreviewWrapper();
	private final AttachmentFileProvider attachmentFileProvider;

	public AttachmentsWrapper(AttachmentFileProvider attachmentFileProvider)
	{
		this.attachmentFileProvider = Validate.notNull(attachmentFileProvider);
	}

	public Attachment wrap(TFullAttachment coreAttachment)
	{
		return new AttachmentImpl(coreAttachment);
	}
	
	private List<Preview> wrap(List<TAttachment> coreAttachmentPreviews)
	{
		// Null and empty lists both yield the shared immutable empty list.
		if((coreAttachmentPreviews == null) || coreAttachmentPreviews.isEmpty())
			return Collections.emptyList();
		
		return Lists.transform(coreAttachmentPreviews, previewWrapper);
	}
	
	private Preview wrap(TAttachment coreAttachmentPreview)
	{
		return new AttachmentPreviewImpl(coreAttachmentPreview);
	}
}
