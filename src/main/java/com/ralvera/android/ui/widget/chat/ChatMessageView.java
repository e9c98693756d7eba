/*
 * Renders one chat bubble from the view_chat_message layout, which has both an outgoing ("my")
 * branch and an incoming ("opponent") branch. Each public bind method reduces to the private bind
 * with an optional content view: null for plain text, a share view for a tune item, or a call view
 * for a call record. That method picks a branch from isIncoming. Within the branch, resetViews
 * hides every child of parent_layout and empties the non-message groups before the chosen layout
 * is shown and filled. setTimeStamp then shows the time and, for outgoing messages, a status icon.
 */
package com.ralvera.android.ui.widget.chat;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.android.app.BuildInfo;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.ui.widget.sharing.AttachmentShareView;
import com.ralvera.android.ui.widget.sharing.AttachmentShareView_;
import com.ralvera.android.utils.Android;
import com.ralvera.KeyboardUtils;
import com.ralvera.client.callrecord.CallRecord;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.client.media.MediaItem;
import com.ralvera.AccountId;
import com.ralvera.Timestamp;
import com.ralvera.DateFormatThreadLocal;

import java.util.Locale;

public class ChatMessageView extends LinearLayout {

    /**
     * The HH:mm pattern gives 24-hour times such as 09:05 or 21:40.
     */
    private static final DateFormatThreadLocal dateFormat = new DateFormatThreadLocal("HH:mm");

    /**
     * These fields are assigned by ChatMessageView_.onViewChanged after inflation and are null
     * before it.
     */
    protected View parentLayout;

    protected TextView opponentMessageView;
    protected TextView opponentMessageTimeView;
    protected View opponentMessageLayout;
    protected ViewGroup opponentAttachmentsHolder;

    protected TextView myMessageView;
    protected TextView myMessageTimeView;
    protected View myMessageLayout;
    protected ViewGroup myAttachmentsHolder;

    protected View myMessageImageLayout;
    protected View opponentMessageImageLayout;

    public static ChatMessageView create(Context context) {
        return ChatMessageView_.build(context);
    }

    public ChatMessageView(Context context) {
        super(context);
    }

    /**
     * Runs on a tap of parent_layout. The cast requires the view to have been created with an
     * Activity context, otherwise it throws ClassCastException.
     */
    protected void onClick() {
        KeyboardUtils.hideKeyboard((Activity) getContext());
    }

    /**
     * Passing no content view makes the chosen branch show the message's own text.
     */
    public void bindText(ChatMessage item) {
        bind(item, (View) null);
    }

    public void bind(ChatMessage item, MediaItem tuneItem) {
        bind(item, createTuneItemView(tuneItem));
    }

    public void bindCall(Activity activity, AccountId opponentID, ChatMessage item, CallRecord callRecord) {
        bind(item, createCallView(activity, opponentID, callRecord));
    }
    
    /**
     * isIncoming false means outgoing, so the bubble goes to the "my" branch. setTimeStamp runs
     * last so its visibility changes are not undone by the resetViews call inside the branch
     * methods.
     */
    private void bind(ChatMessage item, View contentView) {
        if (!item.isIncoming()) {
            bindMyMessage(item, contentView);
        } else {
            bindOpponentMessage(item, contentView);
        }
        setTimeStamp(item);
    }
    
    private View createTuneItemView(MediaItem tuneItem) {
        AttachmentShareView view = AttachmentShareView_.build(getContext());
        view.bind(tuneItem);
        return view;
    }

    private View createCallView(Activity activity, AccountId opponentID, CallRecord record) {
        CallView view = CallView.create(activity);
        view.bind(record, opponentID);
        return view;
    }

    /**
     * Calls resetViews first, so views left over from a previous bind are hidden. When a content
     * view is given, the text is hidden and the content view goes into the attachments holder.
     * Otherwise the text view is shown only if the parsed HTML is non-empty, and is still given
     * the text either way.
     */
    protected void bindOpponentMessage(final ChatMessage item, View contentView) {
        resetViews();
        opponentMessageLayout.setVisibility(View.VISIBLE);
        if (contentView == null) {
            final Spanned text = Html.fromHtml(item.getText());
            Android.setViewVisible(opponentMessageView, !TextUtils.isEmpty(text));
            opponentMessageView.setText(text);
        } else {
            Android.setViewVisible(opponentMessageView, false);
            opponentAttachmentsHolder.addView(contentView);
        }
    }

    /**
     * Mirrors bindOpponentMessage for the outgoing side, using the "my" views.
     */
    protected void bindMyMessage(final ChatMessage item, View contentView) {
        resetViews();
        myMessageLayout.setVisibility(View.VISIBLE);
        if (contentView == null) {
            final Spanned text = Html.fromHtml(item.getText());
            Android.setViewVisible(myMessageView, !TextUtils.isEmpty(text));
            myMessageView.setText(text);
        } else {
            Android.setViewVisible(myMessageView, false);
            myAttachmentsHolder.addView(contentView);
        }
    }

    protected void setTimeStamp(ChatMessage item) {
        if (!item.isIncoming()) {
            Android.setViewVisible(myMessageTimeView, true);
            setTimestampString(myMessageTimeView, item);
            // The status icon is a right-side compound drawable. A result of 0 removes any icon
            // left by an earlier bind.
            final int statusDrawable = getMessageStatusDrawable(item.getStatus());
            myMessageTimeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, statusDrawable, 0);
        } else {
            Android.setViewVisible(opponentMessageTimeView, true);
            setTimestampString(opponentMessageTimeView, item);
        }
    }

    /**
     * Sets every direct child of parent_layout to GONE and empties child view groups except the
     * four message layouts. parent_layout is found by id and cast, so it must be a LinearLayout.
     */
    protected void resetViews() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.parent_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            v.setVisibility(View.GONE);
            if (v instanceof ViewGroup) {
                clearChildren((ViewGroup) v);
            }
        }
    }

    private void clearChildren(ViewGroup child) {
        // Only groups other than these four are emptied. The four message layouts keep their
        // children across binds.
        if (!(child == myMessageLayout || child == opponentMessageLayout || child == myMessageImageLayout || child == opponentMessageImageLayout)) {
            child.removeAllViews();
        }
    }

    /**
     * A null timestamp blanks the view so no time from an earlier bind remains. Otherwise the time
     * is formatted, for example 14:05, and lower-cased in the US locale, which leaves digits and
     * the colon unchanged.
     */
    protected static void setTimestampString(TextView textView, ChatMessage item) {
        final Timestamp timestamp = item.getTimestamp();
        if (timestamp == null) {
            textView.setText("");
        } else {
            final String timeString = dateFormat.get().format(timestamp.toDate()).toLowerCase(Locale.US);
            textView.setText(timeString);
        }
    }

    /**
     * Returns 0, meaning no drawable, for a null or unlisted status. stored and delivered share
     * the sent icon, and sending and send_failed depend on the build check below.
     */
    protected static int getMessageStatusDrawable(final ChatMessage.Status status) {
        int statusDrawable = 0;

        if (status != null) {
            switch (status) {
                case read:
                    statusDrawable = R.drawable.ic_status_read;
                    break;

                case stored:
                case delivered:
                    statusDrawable = R.drawable.ic_status_sent;
                    break;

                case sending:
                    statusDrawable = getSendStatusIcon(R.drawable.ic_status_sending);
                    break;

                case send_failed:
                    statusDrawable = getSendStatusIcon(R.drawable.ic_status_error);
                    break;

                default:
                    break;
            }
        }

        return statusDrawable;
    }
    
    // Non-debuggable builds always show the "sent" icon for pending or failed messages
    private static int getSendStatusIcon(int regularIcon) {
        // A new BuildInfo is created on every call for a sending or failed message.
        final BuildInfo buildInfo = new BuildInfo(WiperApplication.getInstance());
        return buildInfo.isDebugable() ? regularIcon : R.drawable.ic_status_sent;
    }    

}
