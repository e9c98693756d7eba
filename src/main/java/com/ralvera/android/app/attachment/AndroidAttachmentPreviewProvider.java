/*
 * Turns an attachment preview into a bitmap in two stages: the preview's own download yields a
 * file future, and a bitmap renderer then decodes that file on a separate rendering executor. The
 * size the renderer aims for is derived once at construction from the device's thumbnail edge
 * size, unless a caller injects both the size and the renderer directly.
 */
package com.ralvera.android.app.attachment;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.utils.Bitmaps;
import com.ralvera.Size;
import com.ralvera.android.utils.images.BitmapFileRenderer;
import com.ralvera.android.utils.images.BitmapRenderer;
import com.ralvera.client.attachment.Attachment;

import java.io.File;

public class AndroidAttachmentPreviewProvider
{
    private final ListeningExecutorService renderingService;
    private final BitmapRenderer<File> renderer;
    private final Context context;
    private final Size sizeHint;

    /**
     * Rendering runs on the application's background task executor.
     */
    public AndroidAttachmentPreviewProvider(Context context)
    {
        this(context, WiperApplication.getInstance().getBackgroundTaskExecutor());
    }

    public AndroidAttachmentPreviewProvider(Context context, ListeningExecutorService renderingService)
    {
        this.context = context;
        this.renderingService = renderingService;

        // The size hint is computed first because the renderer is built with it.
        this.sizeHint = Bitmaps.getOptimalImageSize( Bitmaps.getThumbOptimalEdgeSize(context) );
        this.renderer = new BitmapFileRenderer(sizeHint);
    }

    public AndroidAttachmentPreviewProvider(Context context, ListeningExecutorService renderingService, Size sizeHint,
            BitmapRenderer<File> renderer)
    {
        this.context = context;
        this.renderingService = renderingService;
        this.sizeHint = sizeHint;
        this.renderer = renderer;
    }

    /**
     * The returned future completes with the decoded bitmap; a failed download fails it without
     * calling the renderer.
     */
    public ListenableFuture<Bitmap> get(Attachment.Preview preview)
    {
        ListenableFuture<File> future = preview.download();
        return Futures.transform(future, renderer, renderingService);
    }
}
