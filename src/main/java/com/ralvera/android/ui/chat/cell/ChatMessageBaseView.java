/*
 * Base layout for a chat message cell: a vertical LinearLayout holding a FrameLayout bubble, plus
 * a timestamp text view created separately. The bubble's background and side margins depend on
 * message direction and on whether the bubble has an arrow. bindMessage changes the bubble's look
 * only when the direction changes, then fills the timestamp with the message time, a content
 * description combining time and status, and a status icon. The dimension constants are public and
 * can be used by other code.
 */
package com.ralvera.android.ui.chat.cell;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.util.concurrent.AsyncFunction;
import com.ralvera.DimensionValue;
import com.ralvera.KeyboardUtils;
import com.ralvera.ProgressFuture;
import com.ralvera.RtlUtils;
import com.ralvera.Timestamp;
import com.ralvera.android.R;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.Attachment;

import java.io.File;
import java.util.Locale;

public class ChatMessageBaseView extends LinearLayout {
    /**
     * An AsyncFunction from an attachment to a file that can also produce a ProgressFuture, so a
     * caller can follow the load's progress.
     */
    public interface FileLoaderFactory extends AsyncFunction<Attachment, File> {
        ProgressFuture<File> createLoader(Attachment attachment);
    }

    /**
     * 12sp, applied after the text appearance in createTimestamp.
     */
    private static final DimensionValue timestampStyle = DimensionValue.of(12, TypedValue.COMPLEX_UNIT_SP);
    public static final DimensionValue timestampPadding = DimensionValue.of(3, TypedValue.COMPLEX_UNIT_DIP);

    public static final DimensionValue smallMargin = DimensionValue.of(8, TypedValue.COMPLEX_UNIT_DIP);
    public static final DimensionValue largeMargin = DimensionValue.of(48, TypedValue.COMPLEX_UNIT_DIP);

    public static final DimensionValue framePadding = DimensionValue.of(1, TypedValue.COMPLEX_UNIT_DIP);

    public static final DimensionValue tinyMargin = DimensionValue.of(4, TypedValue.COMPLEX_UNIT_DIP);

    protected final FrameLayout bubble;
    /**
     * Not final, because bindMessage can flip it when a view is rebound to a message with the
     * other direction.
     */
    protected boolean outgoing;
    private final boolean noArrow;
    protected final TextView timestamp;

    public ChatMessageBaseView(final Context context, final boolean outgoing) {
        this(context, outgoing, false);
    }

    public ChatMessageBaseView(final Context context, final boolean outgoing, final boolean noArrow) {
        super(context);
        this.outgoing = outgoing;
        this.noArrow = noArrow;

        // Created here but not added to this layout by this constructor.
        this.timestamp = createTimestamp(context);

        final boolean bubbleOutgoing = this.outgoing;
        this.bubble = new FrameLayout(context);
        this.bubble.setBackgroundResource(
                noArrow ? noArrowBubbleResource(bubbleOutgoing) : bubbleResource(bubbleOutgoing)
        );
        this.bubble.setLayoutParams(createLayoutParams(context, bubbleOutgoing, noArrow));
        this.bubble.setLongClickable(true);

        final int padding = framePadding.toPixels(context);
        // The 1dp padding surrounds the whole cell, bubble included.
        setPadding(padding, padding, padding, padding);

        setOrientation(VERTICAL);
        addView(this.bubble);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                // The cast requires the context to be an Activity; with any other context the
                // click throws ClassCastException.
                KeyboardUtils.hideKeyboard((Activity) context);
            }
        });
    }

    private static int bubbleResource(final boolean outgoing) {
        return outgoing ? R.drawable.bubble_right : R.drawable.bubble_left;
    }

    private static int noArrowBubbleResource(final boolean outgoing) {
        return outgoing ? R.drawable.bubble_right_no_arrow : R.drawable.bubble_left_no_arrow;
    }

    private static LinearLayout.LayoutParams createLayoutParams(final Context context, final boolean outgoing, final boolean noArrow) {
        final LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Gravity pushes outgoing bubbles to the right edge and incoming ones to the left.
        layoutParams.gravity = outgoing ? Gravity.RIGHT : Gravity.LEFT;
        // Outgoing bubbles keep a 48dp gap on the left, incoming on the right; with noArrow the
        // other side gets 8dp, otherwise 0.
        final int leftMargin = noArrow ?
                (outgoing ? largeMargin.toPixels(context) : smallMargin.toPixels(context))
                :
                (outgoing ? largeMargin.toPixels(context) : 0)
                ;

        final int rightMargin = noArrow ?
                (outgoing ? smallMargin.toPixels(context) : largeMargin.toPixels(context))
                :
                (outgoing ? 0 : largeMargin.toPixels(context))
                ;

        // Example: an incoming bubble with an arrow gets left 0 and right 48dp, and the same
        // bubble without an arrow gets left 8dp and right 48dp; vertical margins are always 0.
        layoutParams.setMargins(leftMargin, 0, rightMargin, 0);
        return layoutParams;
    }

    protected static TextView createTimestamp(final Context context) {
        final int padding = timestampPadding.toPixels(context);
        final TextView timestamp = new TextView(context);
        timestamp.setId(R.id.chat_message_timestamp);
        timestamp.setCompoundDrawablePadding(padding);
        // setTextAppearance sets its own colour and size, so the colour and size calls must come
        // after it to take effect.
        timestamp.setTextAppearance(context, android.R.style.TextAppearance_Small);
        timestamp.setTextColor(context.getResources().getColor(R.color.wiper_dark_grey));
        timestamp.setTextSize(timestampStyle.unit, timestampStyle.value);
        return timestamp;
    }

    protected static void bindTimestamp(final TextView timestamp, final ChatMessage<?> message) {
        final String statusString;
        final ChatMessage.Status status = message.getStatus();
        // A missing status gives an empty status string, so the content description ends with " |
        // ".
        if(status == null) {
            statusString = "";
        } else {
            switch (status) {
                case read:
                    statusString = "read";
                    break;

                case delivered:
                    statusString = "delivered";
                    break;

                case stored:
                    statusString = "stored";
                    break;

                case sending:
                // A failed send is reported the same as one still sending, in both the description
                // and the icon.
                case send_failed:
                    statusString = "sending";
                    break;

                default:
                    statusString = "";
            }
        }

        final Timestamp messageTimestamp = message.getTimestamp();
        // With no timestamp the text is cleared but the content description is left as it was.
        if (messageTimestamp == null) {
            timestamp.setText("");
        } else {
            final java.text.DateFormat timeFormat = DateFormat.getTimeFormat(timestamp.getContext());
            // Example: a locale time of "3:45 PM" becomes "3:45 pm", and with a delivered status
            // the description reads "3:45 pm | delivered".
            final String dateString = timeFormat.format(messageTimestamp.toDate()).toLowerCase(Locale.US);
            timestamp.setText(dateString);
            timestamp.setContentDescription(dateString + " | " + statusString);
        }

        boolean fromMe = message.isIncoming();
        final ChatMessage.Status messageStatus = message.getStatus();
        if (fromMe) {
            final int icon = statusIcon(messageStatus);
            final Context context = timestamp.getContext();
            // Left in a right-to-left context and right otherwise, so the icon sits at the end of
            // the text either way.
            if (RtlUtils.isRtlContext(context)) {
                timestamp.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            } else {
                timestamp.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
            }
        } else {
            // Clears any icon left from an earlier binding of this view.
            timestamp.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Instance hook over statusIcon that a subclass can override.
     */
    protected int statusIconFor(final ChatMessage.Status status) {
        return statusIcon(status);
    }

    public static int statusIcon(final ChatMessage.Status status) {
        // 0 stands for no drawable, which setCompoundDrawablesWithIntrinsicBounds treats as no
        // icon.
        int icon = 0;
        if (status != null) {
            switch (status) {
                case stored:
                    icon = R.drawable.ic_status_sent;
                    break;

                case delivered:
                    icon = R.drawable.ic_status_delivered;
                    break;

                case read:
                    icon = R.drawable.ic_status_read;
                    break;

                case sending:
                case send_failed:
                    icon = R.drawable.ic_status_sending;
                    break;
            }
        }
        return icon;
    }

    protected final void bindMessage(final ChatMessage<?> message) {
        final boolean newOutgoing = message.isIncoming();
        // The background and layout params are rebuilt only when the direction changes, so an
        // ordinary rebind does not set new layout params.
        if(this.outgoing != newOutgoing) {
            this.outgoing = newOutgoing;
            final Context context = getContext();

            this.bubble.setBackgroundResource(
                    this.noArrow ? noArrowBubbleResource(newOutgoing) : bubbleResource(newOutgoing)
            );
            this.bubble.setLayoutParams(createLayoutParams(context, newOutgoing, this.noArrow));
        }

        bindTimestamp(this.timestamp, message);
    }
}
