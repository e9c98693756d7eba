/*
 * A chat-row view for a message carrying an attachment. bind builds the attachment view, then
 * places it on the outgoing or incoming side, and sets the time. An attachment without previews
 * becomes an AttachmentView placed by the inherited plain-message binding. One with previews
 * becomes an AttachmentWithPreviewView filled by AttachmentPreviewBinder and put into the side's
 * image holder. Both kinds share the download function supplied to create.
 */
package com.ralvera.android.ui.widget.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.android.utils.Android;
import com.ralvera.client.attachment.Attachment;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.AccountId;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.chat_item_content_attachment)
public class ChatMessageAttachmentContainer extends ChatMessageView
{
    /**
     * Set only by create and passed to every attachment view this row builds.
     */
    private AttachmentView.DownloadAttachmentFunction downloadFunction;

    @ViewById(R.id.chat_message_my_image_link)
    protected ViewGroup myImageHolder;

    @ViewById
    protected TextView myMessageImageTimeView;

    @ViewById
    protected ViewGroup opponentImageHolder;

    @ViewById
    protected TextView opponentMessageImageTimeView;

    public static ChatMessageAttachmentContainer create(Context context, AttachmentView.DownloadAttachmentFunction downloadFunction)
    {
        ChatMessageAttachmentContainer view = ChatMessageAttachmentContainer_.build(context);
        view.downloadFunction = downloadFunction;
        return view;
    }

    public ChatMessageAttachmentContainer(Context context)
    {
        super(context);
    }

    public void bind(ChatMessage message, AccountId opponentID, Attachment attachment)
    {
        View view = createAttachmentView(opponentID, message, attachment);

        // The side follows isIncoming, and whether previews exist picks plain or image placement;
        // createAttachmentView branches on the same test.
        if (!message.isIncoming())
        {
            if (attachment.getPreviews().isEmpty())
            {
                bindMyMessage(message, view);
            }
            else
            {
                bindMyMessageImage(view);
            }
        }
        else
        {
            if (attachment.getPreviews().isEmpty())
            {
                bindOpponentMessage(message, view);
            }
            else
            {
                bindOpponentImageMessage(view);
            }
        }

        setTimeStamp(message);
    }

    private void bindMyMessageImage(View view)
    {
        resetViews();

        // The image layout is shown only when the view has a positive fixed size; the holder is
        // still filled whenever the view is non-null.
        Android.setViewVisible(myMessageImageLayout, isViewHasSize(view));
        if (view != null)
        {
            Android.setViewVisible(myImageHolder, true);
            // The holder is emptied first, so it holds only this message's view, never the
            // previous one.
            myImageHolder.removeAllViews();
            myImageHolder.addView(view);
        }
    }

    private void bindOpponentImageMessage(View view)
    {
        resetViews();

        Android.setViewVisible(opponentMessageImageLayout, isViewHasSize(view));
        if (view != null)
        {
            Android.setViewVisible(opponentImageHolder, true);
            opponentImageHolder.removeAllViews();
            opponentImageHolder.addView(view);
        }
    }

    /**
     * Needs layout params with width and height both above zero. For example, width 200 and height
     * 0 give false, as do MATCH_PARENT (-1) and WRAP_CONTENT (-2).
     */
    private static boolean isViewHasSize(View view)
    {
        boolean hasSize = false;
        if (view != null)
        {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams != null && layoutParams.width > 0 && layoutParams.height > 0)
            {
                hasSize = true;
            }
        }
        return hasSize;
    }

    private View createAttachmentView(AccountId opponentID, ChatMessage message, Attachment attachment)
    {
        LinearLayout layout = null;
        try
        {
            // Without previews, the plain attachment view is bound directly; with previews, the
            // binder also gets the message and the opponent ID.
            if (attachment.getPreviews().isEmpty())
            {
                AttachmentView view = AttachmentView.create(getContext(), downloadFunction);
                layout = view;

                view.bind(attachment);
            }
            else
            {
                AttachmentWithPreviewView view = AttachmentWithPreviewView.create(getContext(), downloadFunction);
                layout = view;

                AttachmentPreviewBinder.bindPreview(getContext(), view, message, opponentID, attachment);
            }
        }
        catch (Throwable e)
        {
            throw e;
        }
        return layout;
    }

    @Override
    protected void setTimeStamp(ChatMessage message)
    {
        // Outgoing messages show the time plus a status drawable on the right of the time view;
        // incoming messages show the time only.
        if (!message.isIncoming())
        {
            Android.setViewVisible(myMessageImageTimeView, true);
            setTimestampString(myMessageImageTimeView, message);

            int messageStatusDrawable = getMessageStatusDrawable(message.getStatus());
            myMessageImageTimeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, messageStatusDrawable, 0);
        }
        else
        {
            Android.setViewVisible(opponentMessageImageTimeView, true);
            setTimestampString(opponentMessageImageTimeView, message);
        }
    }
}
