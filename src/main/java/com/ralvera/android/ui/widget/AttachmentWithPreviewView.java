/*
 * Shows an attachment as an image preview. A spinner takes the preview's place until a drawable is
 * available, and a separate bar shows upload or download progress. bind clears observers from the
 * previous futures, switches between spinner and preview, and subscribes the shared
 * ProgressListener to the attachment's current future. Tapping the preview starts a download
 * through the function passed to create. Futures are kept in fields so that rebinding and
 * detaching can unregister the listener.
 */
package com.ralvera.android.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.common.base.Optional;
import com.ralvera.android.utils.Android;
import com.ralvera.android.utils.ProgressListener;
import com.ralvera.client.attachment.Attachment;
import com.ralvera.utils.concurrent.ProgressListenableFuture;

import java.io.File;

public class AttachmentWithPreviewView extends LinearLayout {
    
    
    /**
     * Sets the download function that onAttachmentClicked calls; the constructor leaves it null.
     */
    public static AttachmentWithPreviewView create(
            Context context, 
            AttachmentView.DownloadAttachmentFunction downloadFunction) {
        
        final AttachmentWithPreviewView view = AttachmentWithPreviewView_.build(context);
        view.downloadFunction = downloadFunction;
        return view;
    }

    
    protected ImageView   attachmentPreview;
    
    protected ProgressBar attachmentSpinnerProgressView;
    
    protected ProgressBar progressView;
    
    
    private Attachment attachment;
    private AttachmentView.DownloadAttachmentFunction downloadFunction;
    
    private ProgressListener progressListener;
    
    private ProgressListenableFuture<File>       downloadProgress;
    private ProgressListenableFuture<Attachment> uploadProgress;
    
    
    public AttachmentWithPreviewView(Context context) {
        super(context);
    }

    /**
     * Skips the tap when nothing is bound or a download is already running. The returned future is
     * stored so bind and onDetachedFromWindow can unregister the listener from it.
     */
    protected void onAttachmentClicked() {
        if (attachment == null || attachment.isDownloading()) {
            return;
        }
        
        ProgressListenableFuture<File> downloadFuture = downloadFunction.apply(attachment);
        downloadProgress = downloadFuture;
        setProgressRunning(downloadFuture);
    }

    /**
     * The ProgressListener wraps progressView, so progressView must be assigned before this runs.
     */
    protected void init() {
        this.progressListener = new ProgressListener(progressView);
    }
    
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
    
    public void bind(Attachment attachment, Optional<Drawable> previewDrawable) {
        // Unregister from the previous attachment's futures before rebinding, so a reused view
        // does not show progress for it.
        if (uploadProgress != null) {
            uploadProgress.removeProgressObserver(progressListener);
            uploadProgress = null;
        }
        
        if (downloadProgress != null) {
            downloadProgress.removeProgressObserver(progressListener);
            downloadProgress = null;
        }
        
        this.attachment = attachment;
        
        // With no drawable, the spinner replaces the preview. With one, the preview is shown and
        // the drawable is set further down.
        setDownloadIsRunning(!previewDrawable.isPresent());
                
        // If waiting for upload - setup progress
        if (attachment.isUploading()) {
            // Upload takes precedence over download, as in AttachmentView.
            uploadProgress = attachment.getUploadProgress();
            setProgressRunning(uploadProgress);
        }
        else if (attachment.isDownloading()) {
            downloadProgress = attachment.download();
            setProgressRunning(downloadProgress);
        }
        
        if (previewDrawable.isPresent()) {
            attachmentPreview.setImageDrawable(previewDrawable.get());
        }
    }
    
    /**
     * Sets the spinner and the preview to opposite visibility, so each call shows exactly one of
     * them.
     */
    public void setDownloadIsRunning(boolean running) {
        Android.setViewVisible(attachmentSpinnerProgressView, running);
        Android.setViewVisible(attachmentPreview,      !running);
    }
    
    /**
     * Only a non-null future shows the bar, and only an unfinished one gets the observer.
     */
    private void setProgressRunning(ProgressListenableFuture<?> future) {
        if (future != null) {
            Android.setViewVisible(progressView, true);
            
            if (!future.isDone()) {
                future.addProgressObserver(progressListener);
            }
        }
    }

}
