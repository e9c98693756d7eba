/*
 * Adapts the core avatar provider, which delivers avatar files, into bitmap futures: files are
 * decoded by a file renderer and upload data by a stream renderer, both running on the rendering
 * executor and both sized from the application's bitmap size hint. The entity type and avatar size
 * it reports come from the wrapped core provider, and callers use them, for example, to build
 * distinct cache keys.
 */
package com.ralvera.android.app.avatar;

import com.ralvera.FlakeId;
import android.graphics.Bitmap;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.Size;
import com.ralvera.android.utils.StreamSupplier;
import com.ralvera.android.utils.images.BitmapFileRenderer;
import com.ralvera.android.utils.images.BitmapRenderer;
import com.ralvera.android.utils.images.BitmapStreamRenderer;
import com.ralvera.client.avatar.AvatarProvider;
import com.ralvera.core.connection.UploadData;
import com.ralvera.core.type.UAvatarEntityType;
import com.ralvera.core.type.UAvatarSize;
import com.ralvera.utils.BoundFunction;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.Callable;

public class AndroidAvatarProvider
{
    private final AvatarProvider coreAvatarProvider;
    private final ListeningExecutorService renderingService;
    private final BitmapRenderer<File> RENDERER;
    private final BitmapRenderer<Callable<InputStream>> STREAM_RENDERER;

    /**
     * Creates an instance with no core provider and no executor, for subclasses that override get;
     * the two renderers are still built from the application's size hint.
     */
    protected AndroidAvatarProvider()
    {
        this(null, null);
    }

    public AndroidAvatarProvider(AvatarProvider coreAvatarProvider)
    {
        this(coreAvatarProvider, WiperApplication.getInstance().getBackgroundTaskExecutor());
    }

    public AndroidAvatarProvider(AvatarProvider coreAvatarProvider, ListeningExecutorService renderingService)
    {
        this.coreAvatarProvider = coreAvatarProvider;
        this.renderingService = renderingService;

        Size bitmapSizeHint = WiperApplication.getInstance().getBitmapSizeHint();
        this.RENDERER = new BitmapFileRenderer(bitmapSizeHint);
        this.STREAM_RENDERER = new BitmapStreamRenderer(bitmapSizeHint);
    }

    public UAvatarEntityType getAvatarType()
    {
        return coreAvatarProvider.getEntityType();
    }

    public UAvatarSize getAvatarSize()
    {
        return coreAvatarProvider.getAvatarSize();
    }

    /**
     * Download and decode are chained, so a failed download fails the returned future without any
     * decoding.
     */
    public ListenableFuture<Bitmap> get(FlakeId unitID)
    {
        ListenableFuture<File> future = coreAvatarProvider.get(unitID);

        return Futures.transform(future, RENDERER, renderingService);
    }

    /**
     * Decodes a local file with the same renderer used for downloaded avatars, wrapping it in an
     * already completed future so the decode still runs on the rendering executor.
     */
    public ListenableFuture<Bitmap> render(File file)
    {
        final ListenableFuture<File> avatarFuture = Futures.immediateFuture(file);

        return Futures.transform(avatarFuture, RENDERER, renderingService);
    }

    public ListenableFuture<Bitmap> render(UploadData uploadData)
    {
        // The stream renderer takes a Callable of an InputStream, so the upload data is wrapped as
        // one and the pair is submitted as a single task on the rendering executor.
        return renderingService.submit(BoundFunction.bind(STREAM_RENDERER, StreamSupplier.of(uploadData)));
    }

    public BitmapRenderer<File> getRENDERER()
    {
        return RENDERER;
    }

    public BitmapRenderer<Callable<InputStream>> getSTREAM_RENDERER()
    {
        return STREAM_RENDERER;
    }
}
