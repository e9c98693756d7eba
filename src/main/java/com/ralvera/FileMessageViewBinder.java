/*
 * Binds a room message that carries a file attachment to one reusable ChatMessageFileView, with
 * one binder per direction. The constructor fixes the layout once. When outgoing is false, the
 * file view is built around a vertical layout that holds a MessageAuthorView row; the outgoing
 * case has no author row. bindView checks the message against the binder and hands the attachment
 * to the file view. When there is an author row, it also starts the author lookup. The same view
 * instance is returned on every bind.
 */
package com.ralvera;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.ralvera.android.ui.chat.cell.ChatMessageBaseView;
import com.ralvera.android.ui.chat.cell.ChatMessageFileView;
import com.ralvera.android.ui.groups.cell.GroupMessageViewBinder;
import com.ralvera.client.groupchat.message.RoomMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FileMessageViewBinder extends BaseMessageViewBinder {
    private static final Logger LOG = LoggerFactory.getLogger(FileMessageViewBinder.class);

    /**
     * These are passed to MessageAuthorView as its top and bottom margins: 2dp above the author
     * row, and -6dp below it, so the file view overlaps the row by 6dp.
     */
    private static final DimensionValue AUTHOR_PADDING =  DimensionValue.of(2, TypedValue.COMPLEX_UNIT_DIP);
    private static final DimensionValue AUTHOR_MARGIN =  DimensionValue.of(-6, TypedValue.COMPLEX_UNIT_DIP);

    private final boolean outgoing;

    private final ChatMessageFileView fileView;

    /**
     * Only assigned in the non-outgoing branch, so it stays null for outgoing binders; bindView
     * touches it only when outgoing is false.
     */
    private MessageAuthorView authorBinder;

    public FileMessageViewBinder(final Context context, final boolean outgoing,
                                 final ChatMessageBaseView.FileLoaderFactory fileLoaderFactory) {
        super();
        this.outgoing = outgoing;
        if (outgoing) {
            fileView = new ChatMessageFileView(context, outgoing, fileLoaderFactory);
        } else {
            final ViewGroup verticalLayout = ViewGroupFactory.createVerticalLayout(context);

            authorBinder = new MessageAuthorView(context, AUTHOR_PADDING, AUTHOR_MARGIN);
            verticalLayout.addView(authorBinder.container);

            this.fileView = new ChatMessageFileView(context, outgoing, fileLoaderFactory, verticalLayout);
        }

    }

    @Override
    protected final View bindView(final WiperClient2 userManager, final RoomMessage message, final int position, final Object payload) {
        // The binder's outgoing flag must equal message.isIncoming(); otherwise the check rejects
        // the message before any view is touched.
        Preconditions.checkArgument(this.outgoing == message.isIncoming());

        final Optional<Attachment> attachment = message.getAttachment();
        // A message without an attachment is rejected here, so attachment.get() below cannot fail.
        Preconditions.checkArgument(attachment.isPresent());

        fileView.bindMessage(message, attachment.get());

        final RoomMessageId messageId = message.getID();
        if (!this.outgoing) {
            authorBinder.bind(userManager, message.getAuthor(), messageId);
        }
        return this.fileView;
    }

    @Override
    public final GroupMessageViewBinder.BinderType getBinderType() {
        return GroupMessageViewBinder.BinderType.FileViewBinder;
    }


    @Override
    protected final View getMessageView() {
        return fileView;
    }

}
