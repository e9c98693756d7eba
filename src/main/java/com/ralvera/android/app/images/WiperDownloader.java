/*
 * Picasso downloader that resolves wiper.avatar and preview URIs through the client, and falls
 * back to the HTTP file cache of WWWImagesDownloader for everything else. The avatar and preview
 * paths wait on a file download future, render the file to a bitmap passed through
 * BitmapExif.rotate, and return a bitmap Response. Either path returns null when there is no
 * client, no avatar provider or no matching attachment, or when the bitmap cannot be rendered.
 */
package com.ralvera.android.app.images;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.utils.images.BitmapExif;
import com.ralvera.android.utils.images.BitmapFileRenderer;
import com.ralvera.android.utils.images.BitmapRenderer;
import com.ralvera.client.WiperClient;
import com.ralvera.client.attachment.Attachment;
import com.ralvera.client.avatar.AvatarProvider;
import com.ralvera.client.chat.Chat;
import com.ralvera.FlakeId;
import com.ralvera.Either;
import com.squareup.picasso.Downloader;

import java.io.File;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WiperDownloader extends WWWImagesDownloader {
    private static final Logger log = LoggerFactory.getLogger(WiperDownloader.class);

    private final WiperApplication application;
    private final BitmapRenderer<File> renderer;

    public WiperDownloader(WiperApplication application) {
        super(application.getCacheDirSupplier());
        this.application = application;
        this.renderer = new BitmapFileRenderer(application.getBitmapSizeHint());
    }

    @Override
    @SneakyThrows
    public Response load(Uri uri, boolean localCacheOnly) {
        // Checked exceptions here, including IOException from the HTTP fallback and those from
        // waiting on a download, are rethrown unchecked by SneakyThrows.
        if (WiperAvatar.isValid(uri)) {
            return getResponse(WiperAvatar.fromUri(uri));
        } else if (WiperPreview.isValid(uri)) {
            return getResponse(WiperPreview.fromUri(uri));
        }

        return super.load(uri, localCacheOnly);
    }

    @SneakyThrows
    private Response getResponse(WiperAvatar wiperAvatar) {
        Response response = null;
        final AvatarProvider avatarProvider = getAvatarProvider(wiperAvatar);

        if (avatarProvider != null) {
            final ListenableFuture<File> avatarDownload = avatarProvider.get(wiperAvatar.getID());
            // isDone is read before get, so a download already finished at request time is
            // reported to Picasso as coming from cache; get then blocks the loading thread until
            // the file is ready.
            final boolean isFromCache = avatarDownload.isDone();
            final File file = avatarDownload.get();
            final Bitmap bitmap = renderBitmap(file);
            if (bitmap != null) {
                // The byte count of the decoded bitmap is passed as the content length.
                response = new Response(bitmap, isFromCache, bitmap.getByteCount());
            }
        }

        return response;
    }

    private AvatarProvider getAvatarProvider(WiperAvatar wiperAvatar) {
        final WiperClient client = application.getWiperClient();
        // Without a client there is no provider, and getResponse returns null.
        return client == null ? null : client.getAvatarProvider(wiperAvatar.getType(), wiperAvatar.getSize());
    }


    @SneakyThrows
    private Response getResponse(WiperPreview wiperPreview) {
        final Attachment.Preview preview = getPreview(wiperPreview);
        if (preview == null) {
            return null;
        }
        final ListenableFuture<File> previewDownload = preview.download();
        final boolean fromCache = previewDownload.isDone();

        final File file = previewDownload.get();

        // A null bitmap yields a null response. When there is no client, getPreview returns null
        // and a null response is returned as well.
        final Bitmap bitmap = renderBitmap(file);
        return bitmap == null ? null : new Response(bitmap, fromCache, bitmap.getByteCount());

    }

    private Bitmap renderBitmap(File file) {
        final Bitmap bitmap = renderer.apply(file);
        // A null from the renderer is passed straight through, so callers treat null as an
        // undecodable file.
        return bitmap == null ? null : BitmapExif.rotate(bitmap, file.getPath());
    }

    private static Attachment.Preview getPreview(WiperPreview wiperPreview) {
        final WiperClient client = WiperApplication.getInstance().getWiperClient();

        if (client == null) {
            return null;
        }

        // The lookup goes through the chat by chat ID, then the message by message ID, then the
        // attachment by ID; tryFind yields an absent Optional when no attachment matches, which
        // becomes null below.
        final Chat chat = client.getContacts().get(Either.ofLeft(wiperPreview.getChatID())).getWhisper();
        final List<Attachment> attachments = chat.get(wiperPreview.getMessageID()).getAttachments();
        final Optional<Attachment> attachment = Iterables.tryFind(attachments,
                AttachmentHasID.of(wiperPreview.getAttachmentID()));

        // FindPreview runs only when an attachment was found; inside it, Iterables.find throws
        // NoSuchElementException if no preview has the requested ID.
        return attachment.transform(FindPreview.of(wiperPreview.getPreviewID())).orNull();
    }

    /**
     * Picks the preview whose ID equals the stored one from an attachment's preview list.
     */
    private static class FindPreview implements Function<Attachment, Attachment.Preview> {
        private final FlakeId previewID;

        @Override
        public Attachment.Preview apply(Attachment input) {
            return Iterables.find(input.getPreviews(), PreviewHasID.of(previewID));
        }

        private FindPreview(FlakeId previewID) {
            this.previewID = previewID;
        }
        public static FindPreview of(FlakeId previewID) {
            return new FindPreview(previewID);
        }
    }
    private static class PreviewHasID implements Predicate<Attachment.Preview> {
        private final FlakeId previewID;

        @Override
        public boolean apply(Attachment.Preview input) {
            // ObjectUtils.equals is null-safe, so a preview with a null ID matches only a null
            // requested ID.
            return ObjectUtils.equals(input.getID(), previewID);
        }

        private PreviewHasID(FlakeId previewID) {
            this.previewID = previewID;
        }
        public static PreviewHasID of(FlakeId previewID) {
            return new PreviewHasID(previewID);
        }
    }

    private static class AttachmentHasID implements Predicate<Attachment> {
        private final FlakeId attachmentID;

        @Override
        public boolean apply(Attachment input) {
            // Same null-safe comparison as PreviewHasID, applied to attachment IDs.
            return ObjectUtils.equals(input.getID(), attachmentID);
        }

        private AttachmentHasID(FlakeId attachmentID) {
            this.attachmentID = attachmentID;
        }
        public static AttachmentHasID of(FlakeId attachmentID) {
            return new AttachmentHasID(attachmentID);
        }
    }
}
