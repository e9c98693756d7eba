/*
 * Binds a room message whose attachment is shown as an image to one reusable
 * GroupMessageImageView. The constructor's direction flag decides the layout once. When outgoing
 * is false, the image view is built around a vertical layout that holds a MessageAuthorView row;
 * outgoing binders have no author row. Every instance gives its image view the same memoized
 * placeholder supplier. bindView checks the message, binds the attachment and, when there is an
 * author row, starts the author lookup; it returns the same view every time.
 */
package com.ralvera;

import com.google.common.base.Supplier;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.base.Suppliers;
import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.chat.cell.ChatMessageBaseView;
import com.ralvera.android.ui.groups.cell.GroupMessageImageView;
import com.ralvera.android.ui.groups.cell.GroupMessageViewBinder;
import com.ralvera.client.groupchat.message.RoomMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ImageMessageViewBinder extends BaseMessageViewBinder {
    private static final Logger LOG = LoggerFactory.getLogger(ImageMessageViewBinder.class);

    private static final DimensionValue AUTHOR_PADDING = DimensionValue.of(2, TypedValue.COMPLEX_UNIT_DIP);
    /**
     * Both author margins are 2dp, whereas the file binder uses a -6dp bottom margin to overlap
     * its content.
     */
    private static final DimensionValue AUTHOR_MARGIN =  DimensionValue.of(2, TypedValue.COMPLEX_UNIT_DIP);

    /**
     * The placeholder drawable is loaded lazily the first time it is used and is shared by all
     * binders through the Suppliers.memoize wrapper.
     */
    private static final Supplier<Drawable> DEFAULT_PLACEHOLDER = Suppliers.memoize(
    new Supplier<Drawable>() {
        @Override
        public final Drawable get() {
            // The drawable is resolved through the application instance instead of a Context, so
            // the first get() requires WiperApplication to be set up.
            return WiperApplication.getInstance().getResources().getDrawable(R.drawable.background_attachment_placeholder);
        }
    });

    private final boolean outgoing;
    private final GroupMessageImageView imageView;

    /**
     * Null for outgoing binders; bindView reads it only when outgoing is false.
     */
    private MessageAuthorView authorBinder;

    public ImageMessageViewBinder(final Context context, final boolean outgoing,
                                  final ChatMessageBaseView.FileLoaderFactory fileLoaderFactory) {
        super();
        this.outgoing = outgoing;
        if (outgoing) {
            imageView = new GroupMessageImageView(context, outgoing, fileLoaderFactory, DEFAULT_PLACEHOLDER);
        } else {
            final ViewGroup verticalLayout = ViewGroupFactory.createVerticalLayout(context);

            authorBinder = new MessageAuthorView(context, AUTHOR_PADDING, AUTHOR_MARGIN);
            verticalLayout.addView(authorBinder.container);

            this.imageView = new GroupMessageImageView(context, outgoing, fileLoaderFactory, DEFAULT_PLACEHOLDER, verticalLayout);
        }

    }

    @Override
    protected final View bindView(final WiperClient2 viewState, final RoomMessage message, final int position, final Object payload) {
        // The binder's outgoing flag must equal message.isIncoming(), or the message is rejected
        // before binding.
        Preconditions.checkArgument(this.outgoing == message.isIncoming());

        final Optional<Attachment> fileAttachment = message.getAttachment();
        // A message without an attachment is rejected before get() is called.
        Preconditions.checkArgument(fileAttachment.isPresent());
        final Attachment attachment = fileAttachment.get();

        imageView.bindMessage(message, attachment);

        final RoomMessageId messageId = message.getID();
        // The author row is bound only when the constructor built one.
        if (!this.outgoing) {
            authorBinder.bind(viewState, message.getAuthor(), messageId);
        }
        return this.imageView;
    }

    @Override
    public final GroupMessageViewBinder.BinderType getBinderType() {
        return GroupMessageViewBinder.BinderType.ImageViewBinder;
    }


    @Override
    protected final View getMessageView() {
        return imageView;
    }

}
