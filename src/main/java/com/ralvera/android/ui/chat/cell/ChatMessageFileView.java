/*
 * Shows a file attachment as a bubble: an underlined, single-line file name, a thin progress bar
 * and the timestamp, optionally inside a caller-supplied container. bindMessage points the bar at
 * one running operation at a time: the upload if one is in progress, else the file future,
 * observed through a ProgressBarUpdater made new on each bind. Before switching, the previous
 * updater is removed from both stored futures, and the same removal runs when the view leaves the
 * window. Tapping the bubble starts a download through the FileLoaderFactory only when the bound
 * attachment has no file yet.
 */
package com.ralvera.android.ui.chat.cell;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralvera.Attachment;
import com.ralvera.DimensionValue;
import com.ralvera.ProgressBarUpdater;
import com.ralvera.ProgressFuture;
import com.ralvera.ViewUtils;
import com.ralvera.android.R;
import com.ralvera.client.chat.ChatMessage;

import java.io.File;

public final class ChatMessageFileView extends ChatMessageBaseView {

    private static final DimensionValue progressHeight = DimensionValue.of(4, TypedValue.COMPLEX_UNIT_DIP);
    private static final DimensionValue textPadding = DimensionValue.of(5, TypedValue.COMPLEX_UNIT_DIP);

    private final TextView titleView;
    private final ProgressBar progressBar;
    private final FileLoaderFactory fileLoaderFactory;
    /**
     * A new updater is created on each bind; the old one is removed from both stored futures
     * first, so at most one updater from this view is registered at a time.
     */
    private ProgressBarUpdater progressListener;
    /**
     * pendingUpload and pendingFile hold the futures the current updater observes, so they can be
     * removed on rebind or detach; at most one is set by a bind.
     */
    private ProgressFuture<Attachment> pendingUpload;
    private ProgressFuture<File> pendingFile;
    private Attachment attachment;

    public ChatMessageFileView(Context context, boolean outgoing, FileLoaderFactory fileLoaderFactory) {
        this(context, outgoing, fileLoaderFactory, null);
    }

    /**
     * When content is non-null, the column goes inside it and content becomes the bubble's child,
     * letting a caller wrap the file cell with extra views.
     */
    public ChatMessageFileView(Context context, boolean outgoing, FileLoaderFactory fileLoaderFactory, ViewGroup content) {
        super(context, outgoing);
        this.fileLoaderFactory = fileLoaderFactory;

        final int progressHeight = ChatMessageFileView.progressHeight.toPixels(context);
        final int textPadding = ChatMessageFileView.textPadding.toPixels(context);

        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, progressHeight, Gravity.BOTTOM);
        this.progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.view_progress));
        progressBar.setPadding(textPadding, 0, textPadding, 0);
        progressBar.setLayoutParams(progressParams);
        // INVISIBLE, not GONE, keeps the bar's 4dip of space, so the bubble keeps its height when
        // progress starts showing.
        progressBar.setVisibility(View.INVISIBLE);

        final int paddingPx = ChatMessageFileView.textPadding.toPixels(context);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        TextView titleView = this.titleView = new TextView(context);
        titleView.setLayoutParams(titleParams);
        // Long file names are cut to one line with an ellipsis at the end, so the bubble never
        // grows in height from the title.
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setSingleLine();
        //noinspection deprecation
        titleView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        titleView.setTextColor(context.getResources().getColor(R.color.wiper_aqua));
        titleView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        titleView.setCompoundDrawablePadding(paddingPx);
        titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_attachment, 0, 0, 0);

        TextView timeView = timestamp;
        final int margin = tinyMargin.toPixels(context);
        LinearLayout.LayoutParams timestampParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        timestampParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        timestampParams.setMargins(margin, 0, margin, 0);
        timeView.setLayoutParams(timestampParams);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(this.titleView);
        layout.addView(progressBar);
        layout.addView(this.timestamp);

        // Without a wrapper, the column is the bubble's direct child.
        if (content == null) {
            bubble.addView(layout);
        }
        else {
            content.addView(layout);
            bubble.addView(content);
        }

        // The download handler reads this view's fields when clicked, so it acts on whatever
        // attachment was bound last.
        bubble.setOnClickListener(new DownloadClickListener());
    }

    /**
     * Does nothing for a null or already finished future, so a completed transfer never gets an
     * observer and the bar stays at the 0 set in bindMessage.
     */
    private static void attachListener(ProgressBarUpdater progressListener, ProgressFuture<?> future) {
        if (future == null || future.isDone()) {
            return;
        }

        future.addObserver(progressListener);
    }

    /**
     * Resets the bar and moves observation to the new attachment, so progress from an earlier
     * bound attachment cannot show up on this one.
     */
    public final void bindMessage(ChatMessage<?> message, Attachment attachment) {
        super.bindMessage(message);

        this.attachment = attachment;
        SpannableString content = new SpannableString(attachment.getName());
        // The underline covers the whole name, from index 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, attachment.getName().length(), 0);
        titleView.setText(content);

        boolean uploading = attachment.isUploading();
        boolean hasFile = attachment.hasFile();

        progressBar.setProgress(0);
        // The bar is visible only while uploading or when the attachment reports a file; otherwise
        // it is hidden but keeps its space.
        ViewUtils.setInvisible(progressBar, !(uploading || hasFile));

        // The old updater is removed from the previous futures first; without this they would keep
        // updating this bar after it shows another attachment.
        if (progressListener != null) {
            if (pendingUpload != null) {
                pendingUpload.removeObserver(progressListener);
            }
            if (pendingFile != null) {
                pendingFile.removeObserver(progressListener);
            }
        }
        pendingUpload = null;
        pendingFile = null;

        progressListener = ProgressBarUpdater.createProgress(progressBar);

        // Uploading wins over hasFile: when both are true, only the upload future is observed.
        if (uploading) {
            pendingUpload = attachment.getUploadProgress();
            attachListener(progressListener, pendingUpload);
        }
        else if (hasFile) {
            pendingFile = attachment.getFile();
            attachListener(progressListener, pendingFile);
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (progressListener == null) {
            return;
        }

        if (this.pendingUpload != null) {
            this.pendingUpload.removeObserver(progressListener);
        }

        if (this.pendingFile != null) {
            pendingFile.removeObserver(progressListener);
        }
    }

    /**
     * Inner class so it reads the current attachment, updater and factory fields at click time.
     */
    final class DownloadClickListener implements View.OnClickListener {

        @Override public final void onClick(View view) {
            // Before the first bind both fields are null, so clicks are ignored.
            if (progressListener == null || attachment == null) {
                return;
            }

            // An attachment that already reports a file is not loaded again.
            if (attachment.hasFile()) {
                return;
            }

            // The new loader replaces pendingFile so that rebind and detach remove the updater
            // from it too.
            pendingFile = fileLoaderFactory.createLoader(attachment);
            attachListener(progressListener, pendingFile);
        }

    }
}
