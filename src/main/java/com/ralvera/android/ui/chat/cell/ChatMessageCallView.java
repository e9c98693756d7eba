/*
 * Shows a call record as a chat bubble: a CallView stacked above the timestamp, with the whole
 * bubble acting as a button to start a call. The constructor needs an Activity as its context
 * because it casts it for CallView.create. bindMessage hands the message's call record and the
 * remote account to the CallView. Clicks go to CallView.startCall whether or not a message has
 * been bound.
 */
package com.ralvera.android.ui.chat.cell;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralvera.AccountId;
import com.ralvera.DimensionValue;
import com.ralvera.StoredChatMessage;
import com.ralvera.client.chat.ChatMessage;

public final class ChatMessageCallView extends ChatMessageBaseView implements View.OnClickListener {

    private static final DimensionValue smallPadding = DimensionValue.of(5, TypedValue.COMPLEX_UNIT_DIP);
    private static final DimensionValue marginPadding = DimensionValue.of(4, TypedValue.COMPLEX_UNIT_DIP);
    private final CallView callView;

    public ChatMessageCallView(Context context, boolean outgoing) {
        super(context, outgoing, true);
        // Precondition: the context must be an Activity; any other Context fails this cast with a
        // ClassCastException.
        final Activity ctx = (Activity) context;

        final int smallPadding = ChatMessageCallView.smallPadding.toPixels(ctx);
        final int marginPadding = ChatMessageCallView.marginPadding.toPixels(ctx);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // A 4dip margin is kept on every side of the call view inside the bubble.
        params.setMargins(marginPadding, marginPadding, marginPadding, marginPadding);

        CallView callView = CallView.create(ctx);
        callView.setLayoutParams(params);
        // The bottom padding is 0 so the timestamp sits right under the call view.
        callView.setPadding(smallPadding, smallPadding, smallPadding, 0);
        this.callView = callView;

        TextView timeView = timestamp;

        final int margin = tinyMargin.toPixels(context);
        LinearLayout.LayoutParams timeParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        timeParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        // Unlike the other cells, no bottom margin is set, which keeps the time tight against the
        // bubble's bottom edge.
        timeParams.setMargins(margin, 0, margin, 0);
        timeView.setLayoutParams(timeParams);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(layoutParams);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(callView);
        layout.addView(this.timestamp);

        bubble.addView(layout);
        bubble.setOnClickListener(this);
    }

    /**
     * The remote account is passed to CallView together with the record, and CallView decides what
     * to show from them.
     */
    public final void bindMessage(StoredChatMessage message, AccountId remoteId) {
        super.bindMessage(message);
        callView.bind(message.getCallRecord(), remoteId);
    }

    /**
     * Returns 0 for every status, so all call messages get the same value from this hook whatever
     * their delivery status.
     */
    @Override
    protected final int statusIconFor(ChatMessage.Status status) {
        return 0;
    }

    @Override
    public final void onClick(View view) {
        // Any tap on the bubble starts a call through the call view, and this handler does no
        // check of its own first.
        this.callView.startCall();
    }
}
