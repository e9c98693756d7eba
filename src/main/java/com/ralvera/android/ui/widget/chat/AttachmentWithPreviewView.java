/*
 * A chat attachment view with an image preview, a video-play overlay and a progress bar for
 * uploads and downloads. A public bind sets the preview from a bitmap, a file URI or a
 * WiperPreview, using the shared image loader with a placeholder for the last two, then binds the
 * attachment. A tap on the preview or the overlay starts a download through the injected function.
 * One ProgressListener follows the tracked future and is removed when the view detaches.
 */
package com.ralvera.android.ui.widget.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.images.ImageLoader;
import com.ralvera.android.app.images.WiperPreview;
import com.ralvera.android.utils.Android;
import com.ralvera.android.utils.ContentType;
import com.ralvera.android.utils.ProgressListener;
import com.ralvera.client.attachment.Attachment;
import com.ralvera.utils.concurrent.ProgressListenableFuture;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup
public class AttachmentWithPreviewView extends LinearLayout {
    /**
     * Taken from the application when the class loads, so the application must exist first.
     */
    protected static final ImageLoader IMAGE_LOADER = WiperApplication.getInstance().imageLoader;

    @ViewById protected ImageView attachmentPreview;
    @ViewById protected ProgressBar progressView;
    @ViewById protected View videoPlay;

    private AttachmentView.DownloadAttachmentFunction downloadFunction;

    private Attachment attachment;

    // Observing progresses
    private ProgressListener progressListener;
    private ProgressListenableFuture<File> downloadProgress;
    private ProgressListenableFuture<Attachment> uploadProgress;

    public static AttachmentWithPreviewView create(Context context,
            AttachmentView.DownloadAttachmentFunction downloadFunction) {
        AttachmentWithPreviewView view = AttachmentWithPreviewView_.build(context);
        // Set after build, so init does not depend on it.
        view.downloadFunction = downloadFunction;

        return view;
    }

    public AttachmentWithPreviewView(Context context) {
        super(context);
    }

    @AfterViews
    protected void init() {
        this.progressListener = new ProgressListener(progressView);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The shared listener is detached from both futures once the view leaves the window.
        if (uploadProgress != null) {
            uploadProgress.removeProgressObserver(progressListener);
        }
        if (downloadProgress != null) {
            downloadProgress.removeProgressObserver(progressListener);
        }
    }

    @Click({R.id.videoPlay, R.id.attachmentPreview})
    protected void onAttachmentClicked() {
        if (attachment != null) {
            // Does nothing before bind or while the attachment is already downloading.
            if (!attachment.isDownloading()) {
                downloadProgress = downloadFunction.apply(attachment);
                setProgressRunning(downloadProgress);
            }
        }
    }

    public void bind(Attachment attachment, Bitmap bitmap) {
        // The bitmap is set directly, with no placeholder, and may be null.
        attachmentPreview.setImageBitmap(bitmap);
        bind(attachment);
    }

    public void bind(Attachment attachment, String bitmapFileUri) {
        IMAGE_LOADER.load(bitmapFileUri)
                .placeholder(R.drawable.background_attachment_placeholder)
                .into(attachmentPreview);

        bind(attachment);
    }

    public void bind(Attachment attachment, WiperPreview wiperPreview) {
        IMAGE_LOADER.load(wiperPreview)
                .placeholder(R.drawable.background_attachment_placeholder)
                .into(attachmentPreview);

        bind(attachment);
    }

    /**
     * The preview image is set by the calling overload before this runs, so only the overlay and
     * progress depend on the attachment.
     */
    private void bind(Attachment attachment) {
        this.attachment = attachment;

        showVideoPlayImage(attachment);

        // An upload in progress wins over a download.
        if (attachment.isUploading()) {
            uploadProgress = attachment.getUploadProgress();
            setProgressRunning(uploadProgress);
        } else if (attachment.isDownloading()) {
            downloadProgress = attachment.download();
            setProgressRunning(downloadProgress);
        }
    }

    private void setProgressRunning(ProgressListenableFuture<?> progress) {
        // The bar is shown for any non-null future; the observer is added only while it is
        // unfinished.
        if (progress != null) {
            Android.setViewVisible(progressView, true);
            if (!progress.isDone()) {
                progress.addProgressObserver(progressListener);
            }
        }
    }

    private void showVideoPlayImage(Attachment attachment) {
        // The play overlay is visible only for video content types.
        Android.setViewVisible(videoPlay, ContentType.isVideo(attachment.getContentType()));
    }
}
