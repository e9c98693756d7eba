/*
 * A chat attachment row that shows the underlined file name and a progress bar for an upload or
 * download in flight. A tap starts a download through the injected DownloadAttachmentFunction. The
 * row attaches one ProgressListener to whichever progress future it is tracking and detaches it
 * when rebound or removed from the window. Instances come from create, which uses the
 * AndroidAnnotations-generated subclass so the annotated views are injected before init runs.
 */
package com.ralvera.android.ui.widget.chat;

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

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EViewGroup
public class AttachmentView extends LinearLayout implements View.OnClickListener {
    private static final Logger log = LoggerFactory.getLogger(AttachmentView.class);

    @ViewById protected ImageView attachmentIconView;
    @ViewById protected TextView attachmentNameView;
    @ViewById protected ProgressBar progressView;

    /**
     * Set only by create; a view built through the constructor alone has none.
     */
    private DownloadAttachmentFunction downloadFunction;

    private Attachment attachment;

    // Observing progresses
    private ProgressListener progressListener;
    /**
     * At most one of these two is tracked after bind; both are cleared first.
     */
    private ProgressListenableFuture<File> downloadProgress;
    private ProgressListenableFuture<Attachment> uploadProgress;

    public static AttachmentView create(Context context, DownloadAttachmentFunction downloadFunction) {
        AttachmentView view = AttachmentView_.build(context);
        // Assigned after build, so init cannot rely on it.
        view.downloadFunction = downloadFunction;

        return view;
    }

    public AttachmentView(Context context) {
        super(context);
    }

    @AfterViews
    protected void init() {
        setOnClickListener(this);
        attachmentIconView.setOnClickListener(this);
        attachmentNameView.setOnClickListener(this);

        // The listener wraps progressView, so it can only be created after view injection.
        this.progressListener = new ProgressListener(progressView);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The shared listener is removed from both futures so they stop updating this view once it
        // leaves the window.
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
        SpannableString fileName = new SpannableString(attachment.getFileName());
        // The underline covers the whole file name.
        fileName.setSpan(new UnderlineSpan(), 0, attachment.getFileName().length(), 0);
        attachmentNameView.setText(fileName);

        // Detaching from the previous futures first means a rebound view does not show an old
        // attachment's progress.
        if (uploadProgress != null) {
            uploadProgress.removeProgressObserver(progressListener);
        }
        if (downloadProgress != null) {
            downloadProgress.removeProgressObserver(progressListener);
        }
        uploadProgress = null;
        downloadProgress = null;
        Android.setViewVisible(progressView, false);

        // Upload takes precedence: a downloading attachment is tracked only when it is not also
        // uploading.
        if (attachment.isUploading()) {
            uploadProgress = attachment.getUploadProgress();
            setProgressRunning(uploadProgress);
        } else if (attachment.isDownloading()) {
            downloadProgress = attachment.download();
            setProgressRunning(downloadProgress);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks before bind, or while the attachment is already downloading, are ignored.
        if (attachment != null) {
            if (!attachment.isDownloading()) {
                try {
                    // The started download is stored in downloadProgress, so its observer is
                    // removed on detach.
                    downloadProgress = downloadFunction.apply(attachment);
                    setProgressRunning(downloadProgress);
                } catch (IllegalArgumentException ex) {
                    // An IllegalArgumentException from the download function is logged and leaves
                    // the view unchanged.
                    log.error("Caught error on trying to start downloading of attachment " + attachment.toString(),
                            ex);
                }
            }
        }
    }

    private void setProgressRunning(ProgressListenableFuture<?> progress) {
        // The bar is shown for any non-null future, but the observer is added only if the future
        // has not finished yet.
        if (progress != null) {
            Android.setViewVisible(progressView, true);
            if (!progress.isDone()) {
                progress.addProgressObserver(progressListener);
            }
        }
    }

    public Attachment getAttachment() {
        return attachment;
    }

    /**
     * Narrows the AsyncFunction return type so callers get a progress-reporting future.
     */
    public static interface DownloadAttachmentFunction extends AsyncFunction<Attachment, File> {
        public ProgressListenableFuture<File> apply(Attachment attachment);
    }
}
