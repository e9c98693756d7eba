/*
 * Shows one attachment as an underlined file name with an icon and a progress bar, and starts a
 * download through an injected function when tapped. Get a view from create, which sets the
 * download function; init must run once the child views are assigned. bind drops the progress
 * observer from the previous attachment's future and then follows the attachment's current upload
 * or download future. onClick starts a new download future. Both keep the future in a field so
 * that rebinding and detaching can unregister the shared ProgressListener.
 */
package com.ralvera.android.ui.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.util.concurrent.AsyncFunction;
import com.ralvera.android.utils.Android;
import com.ralvera.android.utils.ProgressListener;
import com.ralvera.client.attachment.Attachment;
import com.ralvera.utils.concurrent.ProgressListenableFuture;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentView extends LinearLayout implements View.OnClickListener{

	private static final Logger log = LoggerFactory.getLogger(AttachmentView.class);

    
    /**
     * Narrows the AsyncFunction result to a ProgressListenableFuture so the caller can attach
     * progress observers to the download.
     */
    public static interface DownloadAttachmentFunction extends AsyncFunction<Attachment, File> {
        
        @Override
        ProgressListenableFuture<File> apply(Attachment attachment);
        
    }
    
    /**
     * The public constructor leaves downloadFunction null and onClick calls it, so views that
     * react to taps should come from here.
     */
    public static AttachmentView create(Context context, DownloadAttachmentFunction downloadFunction) {
	    AttachmentView attachmentView = AttachmentView_.build(context);
	    attachmentView.downloadFunction = downloadFunction;
        return attachmentView;
    }
	
    protected ImageView   attachmentIconView;
    
    protected TextView    attachmentNameView;
    
    protected ProgressBar progressView;
    
	private Attachment attachment;
	
	private DownloadAttachmentFunction downloadFunction; 
	
    private ProgressListener progressListener;
    
    private ProgressListenableFuture<File>       downloadProgress;
    private ProgressListenableFuture<Attachment> uploadProgress;
    
	public AttachmentView(Context context) {
		super(context);
	}
	
    /**
     * The three child view fields must be assigned first. Registering on the root and on both
     * children lets a tap anywhere on the row reach onClick.
     */
    protected void init() {
        setOnClickListener(this);
        attachmentIconView.setOnClickListener(this);
        attachmentNameView.setOnClickListener(this);
        
        progressListener = new ProgressListener(progressView);
    }
	
    /**
     * Removes the observer so a detached view gets no more progress updates. The future fields are
     * kept, and the next bind removes the observer again before clearing them.
     */
    @Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		if (uploadProgress != null) {
		    uploadProgress.removeProgressObserver(progressListener);
		}
		
		if (downloadProgress != null) {
		    downloadProgress.removeProgressObserver(progressListener);
		}
	}

    public void bind(Attachment attachment) {
        this.attachment = attachment;
        
        // Unregister from the previous attachment's futures before replacing them, or a reused
        // view would keep updating its bar for the old attachment.
        if (uploadProgress != null) {
            uploadProgress.removeProgressObserver(progressListener);
            uploadProgress = null;
        }
        if (downloadProgress != null) {
            downloadProgress.removeProgressObserver(progressListener);
            downloadProgress = null;
        }
        Android.setViewVisible(progressView, false);
        
        // Show file name
        final SpannableString spannableString = new SpannableString(attachment.getFileName());
        spannableString.setSpan(new UnderlineSpan(), 0, attachment.getFileName().length(), 0);
        attachmentNameView.setText(spannableString);
        
        // If waiting for upload - setup progress
        if (attachment.isUploading()) {
            // Upload is checked first, so an attachment reporting both states shows only upload
            // progress.
            uploadProgress = attachment.getUploadProgress();
            setProgressRunning(uploadProgress);
        }
        else if (attachment.isDownloading()) {
            downloadProgress = attachment.download();
            setProgressRunning(downloadProgress);
        }
    }

    @Override
    public void onClick(View v) {
        // If nothing is bound or a download is already running, the tap is ignored so a second
        // download is not started.
        if (attachment == null || attachment.isDownloading()) {
            return;
        }
        
        try {
            ProgressListenableFuture<File> downloadFuture = downloadFunction.apply(attachment);
            // Kept so that bind and onDetachedFromWindow can later unregister the listener from
            // it.
            downloadProgress = downloadFuture;
            setProgressRunning(downloadFuture);
        }
        catch (IllegalArgumentException e) {
            log.error(
                "Caught error on trying to start downloading of attachment " + attachment.toString(), 
                e);
        }
    }

    /**
     * A null future changes nothing. A done future still shows the bar, but only an unfinished
     * future gets the observer.
     */
    private void setProgressRunning(ProgressListenableFuture<?> future) {
        if (future != null) {
            Android.setViewVisible(progressView, true);
            
            if (!future.isDone()) {
                future.addProgressObserver(progressListener);
            }
        }
    }
    
    public Attachment getAttachment() {
        return attachment;
    }

}
