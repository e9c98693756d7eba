/*
 * Static helpers that pick a preview for a chat attachment and bind it, with a size, to an
 * AttachmentWithPreviewView. For a local attachment with a preview, the preview file is downloaded
 * and rendered on the calling thread, and the view is sized to the bitmap. A local attachment
 * without a preview is bound by its local URI at the fixed preview size. For a remote attachment,
 * a WiperPreview key is built for the image loader and the size comes from the preview's
 * dimensions scaled by screen density.
 */
package com.ralvera.android.ui.widget.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.images.WiperPreview;
import com.ralvera.android.utils.Bitmaps;
import com.ralvera.Size;
import com.ralvera.FlakeId;
import com.ralvera.android.utils.images.BitmapFileRendererWithExifAndScaling;
import com.ralvera.android.utils.images.BitmapRenderer;
import com.ralvera.client.attachment.Attachment;
import com.ralvera.client.attachment.LocalAttachment;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.AccountId;
import com.ralvera.android.ui.UIConstants;
import com.ralvera.utils.CodeStyle;

import java.io.File;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;

public final class AttachmentPreviewBinder {
    /**
     * Built when the class first loads, using the application instance, so the application must be
     * initialised before any binding.
     */
    private static final BitmapRenderer<File> RENDERER = new BitmapFileRendererWithExifAndScaling(
            WiperApplication.getInstance().getBitmapSizeHint());

    private AttachmentPreviewBinder() {
        // Utility class; the constructor is not meant to be called.
        CodeStyle.stub();
    }

    /**
     * Lombok lets checked exceptions from Future.get below propagate without a throws clause.
     */
    @SneakyThrows
    public static void bindPreview(Context context, AttachmentWithPreviewView view, ChatMessage message,
            AccountId opponentID, Attachment attachment) {

        Attachment.Preview preview = getOptimalPreview(attachment.getPreviews());
        if (attachment instanceof LocalAttachment) {
            if (preview == null) {
                bindLocalAttachment(view, (LocalAttachment) attachment);
                return;
            }
            // Local attachments are rendered synchronously from their file
            try {
                // Blocks until the preview download future completes, then renders the file; a
                // null bitmap leaves the view's current layout params unchanged.
                Bitmap image = RENDERER.apply(preview.download().get());
                if (image != null) {
                    view.setLayoutParams(new ViewGroup.LayoutParams(image.getWidth(), image.getHeight()));
                }
                view.bind(attachment, image);
            } catch (SecurityException ex) {
                // Catching of security exception ONLY if it's caused by failed access to "Gallery" module
                if (StringUtils.contains(ex.getMessage(), "com.android.gallery3d.provider.GalleryProvider")) {
                    // Only a security failure from the gallery provider dismisses the message; any
                    // other SecurityException is rethrown.
                    message.dismiss();
                } else {
                    throw ex;
                }
            }
        } else {
            // Remote preview is loaded asynchronously by the image loader
            WiperPreview wiperPreview = WiperPreview.create(opponentID, (FlakeId) message.getID(), attachment.getID(),
                    preview.getID());
            view.setLayoutParams(getAttachmentParams(context, preview));
            view.bind(attachment, wiperPreview);
        }
    }

    public static void bindLocalAttachment(AttachmentWithPreviewView view, LocalAttachment localAttachment) {
        view.setLayoutParams(new ViewGroup.LayoutParams(UIConstants.ATTACHMENT_PREVIEW_WIDTH, UIConstants.ATTACHMENT_PREVIEW_HEIGHT));
        view.bind(localAttachment, localAttachment.getLocalUri());
    }

    private static float getScreenScale(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    private static ViewGroup.LayoutParams getAttachmentParams(Context context, Attachment.Preview preview) {
        // Pixel size example: with density 2 and a 200x150 preview, 400x300 is passed to
        // Bitmaps.getScaledSize along with the fixed preview bounds.
        float screenScale = getScreenScale(context);
        Size size = Bitmaps.getScaledSize(context,
                (int) (screenScale * preview.getWidth()), (int) (screenScale * preview.getHeight()),
                UIConstants.ATTACHMENT_PREVIEW_WIDTH, UIConstants.ATTACHMENT_PREVIEW_HEIGHT);
        return new ViewGroup.LayoutParams(size.width, size.height);
    }

    /**
     * Keeps the first preview and only moves to a bigger one while the current choice is smaller
     * than 320 on both sides. Returns null for an empty list, which only the remote path
     * dereferences.
     */
    private static Attachment.Preview getOptimalPreview(List<Attachment.Preview> previews) {
        // Example: for previews 100x100, 200x150 and 400x400, the choice goes 100x100, then
        // 200x150, then 400x400. For 100x100 followed by 500x80, it stays 100x100, because the
        // second is not bigger on both sides.
        Attachment.Preview appropriate = null;

        Integer maxWidth = 320;
        Integer maxHeight = 320;

        for (Attachment.Preview preview : previews) {
            if (appropriate == null) {
                appropriate = preview;
            } else {
                if (isSmallerThan(appropriate, maxWidth, maxHeight)) {
                    if (isSmallerThan(appropriate, preview)) {
                        appropriate = preview;
                    }
                }
            }
        }

        return appropriate;
    }

    private static boolean isSmallerThan(Attachment.Preview preview, int width, int height) {
        // Strict on both sides: a preview exactly 320 wide counts as not smaller.
        return (preview.getHeight() < height) && (preview.getWidth() < width);
    }

    private static boolean isSmallerThan(Attachment.Preview preview, Attachment.Preview other) {
        return (preview.getHeight() < other.getHeight()) && (preview.getWidth() < other.getWidth());
    }
}
