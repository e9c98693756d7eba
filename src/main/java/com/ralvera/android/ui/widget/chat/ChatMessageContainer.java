/*
 * Shows one chat message as a column of bubbles inside parentLayout. create builds the inflated
 * ChatMessageContainer_ subclass and stores the activity and download function that later binds
 * pass on. bind clears earlier children, casts the message to LegacyChatMessage and resolves the
 * opponent's account id. A message with a call record gets a single call bubble. Otherwise it gets
 * one bubble per part, in this order: the text, then each tune item, then each attachment.
 */
package com.ralvera.android.ui.widget.chat;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.google.common.base.Optional;
import com.ralvera.client.attachment.Attachment;
import com.ralvera.client.callrecord.CallRecord;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.client.chat.LegacyChatMessage;
import com.ralvera.client.media.MediaItem;
import com.ralvera.AccountId;
import com.ralvera.Either;

import java.util.Collection;
import java.util.List;

public class ChatMessageContainer extends LinearLayout {
    
    /**
     * Receives every bubble built by bind.
     */
    protected LinearLayout parentLayout;
    
    /**
     * Set only through create. A container built another way keeps both fields null, and bindCall
     * and the attachment views receive them as is.
     */
    private Activity activity;
    private AttachmentView.DownloadAttachmentFunction downloadFunction;

    public static ChatMessageContainer create(final Activity activity, AttachmentView.DownloadAttachmentFunction downloadFunction) {
        ChatMessageContainer view = ChatMessageContainer_.build(activity);
        view.downloadFunction = downloadFunction;
        view.activity = activity;
        return view;
    }

    public ChatMessageContainer(Context context) {
        super(context);
    }

    public void bind(Either<AccountId, String> opponentID, final ChatMessage chatMessage) {
        // Container views are reused, so earlier bubbles are cleared before the new message is
        // bound. The legacy chat's messages are all LegacyChatMessage.
        parentLayout.removeAllViews();
        // A message of any other ChatMessage type throws ClassCastException here.
        final LegacyChatMessage message = (LegacyChatMessage) chatMessage;
        
        // A null call record becomes an absent Optional, which selects bindDefault below.
        final Optional<CallRecord> callRecord = Optional.fromNullable(message.getCallRecord());
        // A present left side of opponentID wins. When it is absent, for example when only a
        // String is supplied, the message's own opponent id is used.
        final AccountId accountID = (opponentID.left.isPresent()) ? opponentID.left.orNull() : message.getOpponentID();
        
        if (callRecord.isPresent()) {
            bindCall(accountID, message, callRecord.get());
        } else {
            bindDefault(accountID, message);
        }
    }

    private void bindCall(final AccountId opponentID, final ChatMessage message, final CallRecord callRecord) {
        ChatMessageView view = ChatMessageView.create(getContext());
        view.bindCall(activity, opponentID, message, callRecord);
        parentLayout.addView(view);
    }

    private void bindDefault(final AccountId opponentID, final LegacyChatMessage message) {
        // The parsed HTML only decides whether a text bubble is needed, since bindText reads the
        // message again. An empty parse result adds no text bubble.
        Spanned text = Html.fromHtml(message.getText());
        List<Attachment> attachments = message.getAttachments();
        Collection<MediaItem> tuneItems = message.getTuneItems();

        final Context context = getContext();
        if (!TextUtils.isEmpty(text)) {
            ChatMessageView view = ChatMessageView.create(context);
            view.bindText(message);
            parentLayout.addView(view);
        }
        
        // Tune items, then attachments, each get their own bubble in iteration order. An empty
        // collection adds nothing, and a null one throws NullPointerException in the for-each.
        for (MediaItem tuneItem : tuneItems) {
            ChatMessageView view = ChatMessageView.create(context);
            view.bind(message, tuneItem);
            parentLayout.addView(view);
        }

        for (final Attachment attachment : attachments) {
            // Attachment bubbles use the separate container class and get the download function
            // passed to create.
            final ChatMessageAttachmentContainer view = ChatMessageAttachmentContainer.create(context, downloadFunction);
            view.bind(message, opponentID, attachment);
            parentLayout.addView(view);
        }
    }

}
