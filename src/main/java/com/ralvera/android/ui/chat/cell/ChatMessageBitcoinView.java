/*
 * Builds the chat bubble for a message that carries transactions: an optional HTML body above a
 * receipt label with an icon overlaid on it, then the shared timestamp. The constructor builds the
 * view tree once, and bindMessage refreshes it for each message. bindMessage also stores the
 * transactions and the outgoing flag that the bubble's click handler reads. A click shows
 * transaction details only when the last bind was outgoing, so nothing happens on click until
 * bindMessage has run.
 */
package com.ralvera.android.ui.chat.cell;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralvera.UiUtils;
import com.ralvera.DimensionValue;
import com.ralvera.StoredChatMessage;
import com.ralvera.Transaction2;
import com.ralvera.ViewUtils;
import com.ralvera.android.R;

import java.util.Collection;

public final class ChatMessageBitcoinView extends ChatMessageBaseView implements View.OnClickListener {

    /**
     * Sizes are kept in dip and turned into pixels against the constructor's context, so the same
     * constants scale with screen density.
     */
    private static final DimensionValue smallPadding = DimensionValue.of(5, TypedValue.COMPLEX_UNIT_DIP);
    private static final DimensionValue mediumPadding = DimensionValue.of(7, TypedValue.COMPLEX_UNIT_DIP);
    private static final DimensionValue inset = DimensionValue.of(5, TypedValue.COMPLEX_UNIT_DIP);
    private static final DimensionValue insetBottom = DimensionValue.of(5, TypedValue.COMPLEX_UNIT_DIP);
    private static final DimensionValue topMargin = DimensionValue.of(5, TypedValue.COMPLEX_UNIT_DIP);
    /**
     * The receipt starts 33dip right of the frame's content edge while the 50dip icon starts at
     * that edge. Adding the receipt's 20dip left padding puts its text at 53dip, so the text
     * clears the icon's right edge by 3dip.
     */
    private static final DimensionValue leftMargin = DimensionValue.of(33, TypedValue.COMPLEX_UNIT_DIP);
    private static final DimensionValue smallVerticalPadding = DimensionValue.of(10, TypedValue.COMPLEX_UNIT_DIP);
    private static final DimensionValue largePadding = DimensionValue.of(20, TypedValue.COMPLEX_UNIT_DIP);
    private static final DimensionValue mediumHorizontalPadding = DimensionValue.of(15, TypedValue.COMPLEX_UNIT_DIP);
    private static final DimensionValue iconSize = DimensionValue.of(50, TypedValue.COMPLEX_UNIT_DIP);
    private final TextView bodyView;
    private final TextView receiptView;
    /**
     * Set by bindMessage and passed as-is to the details screen on click; it stays null until the
     * first bind.
     */
    private Collection<Transaction2> transactions;
    /**
     * Outgoing flag from the last bind; onClick reads it to decide whether a click does anything.
     */
    private boolean boundOutgoing;

    public ChatMessageBitcoinView(Context context, boolean outgoing) {
        super(context, outgoing);

        final int smallPadding = ChatMessageBitcoinView.smallPadding.toPixels(context);
        final int mediumPadding = ChatMessageBitcoinView.mediumPadding.toPixels(context);

        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        this.bodyView = new TextView(context);
        bodyView.setLayoutParams(infoParams);
        bodyView.setLinksClickable(true);
        bodyView.setTextIsSelectable(true);
        // The auto-link mask is applied when setText runs, so links are created in bindMessage,
        // not here.
        bodyView.setAutoLinkMask(Linkify.ALL);
        bodyView.setPadding(mediumPadding, smallPadding, mediumPadding, smallPadding);
        //noinspection deprecation
        bodyView.setTextAppearance(context, android.R.style.TextAppearance_Medium);

        // timestamp and tinyMargin come from the base class; only the layout of the timestamp is
        // set here.
        TextView timeView = timestamp;

        final int margin = tinyMargin.toPixels(context);
        // TableRow.LayoutParams is a subclass of LinearLayout.LayoutParams, so it is accepted by
        // the vertical column, and the gravity pins the time to its bottom-right.
        LinearLayout.LayoutParams timeParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        timeParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        timeParams.setMargins(margin, 0, margin, margin);
        timeView.setLayoutParams(timeParams);

        final int smallVerticalPadding = ChatMessageBitcoinView.smallVerticalPadding.toPixels(context);
        final int largePadding = ChatMessageBitcoinView.largePadding.toPixels(context);
        final int mediumHorizontalPadding = ChatMessageBitcoinView.mediumHorizontalPadding.toPixels(context);
        final int topMargin = ChatMessageBitcoinView.topMargin.toPixels(context);
        final int leftMargin = ChatMessageBitcoinView.leftMargin.toPixels(context);
        FrameLayout.LayoutParams bitcoinParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        bitcoinParams.setMargins(leftMargin, topMargin, 0, 0);

        // The field and a local share the same new TextView, so later lines can configure it
        // without the this prefix.
        final TextView receiptView = this.receiptView = new TextView(context);
        receiptView.setLayoutParams(bitcoinParams);
        receiptView.setText(R.string.wallet_chat_transaction_receipt);
        receiptView.setBackgroundResource(R.drawable.background_bitcoin_transaction);
        //noinspection deprecation
        receiptView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        // The left padding is wider than the right padding so the label text starts past the icon
        // that overlaps the receipt's left side.
        receiptView.setPadding(largePadding, smallVerticalPadding, mediumHorizontalPadding, smallVerticalPadding);
        receiptView.setIncludeFontPadding(false);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(this.bodyView);

        // okLayout is a FrameLayout holding the receipt and the icon; the bottom inset is applied
        // as top padding and the bottom padding is 0.
        int okInset = ChatMessageBitcoinView.inset.toPixels(context);
        int okInsetBottom = ChatMessageBitcoinView.insetBottom.toPixels(context);
        FrameLayout.LayoutParams okParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        FrameLayout okLayout = new FrameLayout(context);
        okLayout.setLayoutParams(okParams);
        okLayout.setPadding(okInset, okInsetBottom, okInset, 0);
        okLayout.addView(receiptView);

        int iconSize = ChatMessageBitcoinView.iconSize.toPixels(context);

        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        ImageView iconView = new ImageView(context);
        iconView.setLayoutParams(iconParams);
        iconView.setImageResource(R.drawable.ic_bitcoin_symbol_lg);
        // The icon is added after the receipt, and FrameLayout draws children in order, so the
        // icon sits on top of the receipt background.
        okLayout.addView(iconView);

        layout.addView(okLayout);
        // Final column order is body, receipt frame, timestamp; the body can be hidden in
        // bindMessage without changing the others.
        layout.addView(this.timestamp);

        bubble.addView(layout);
        // The whole bubble is the click target, not just the receipt.
        bubble.setOnClickListener(this);
    }

    /**
     * Updates both click-handler fields before the text, so any later click acts on this message's
     * data.
     */
    public final void bindMessage(StoredChatMessage message, boolean outgoing) {
        super.bindMessage(message);
        this.boundOutgoing = outgoing;
        this.transactions = message.getTransactions();
        // The message text is parsed as HTML; if the result is empty, the body view is hidden
        // (GONE), so no empty padded row is left above the receipt.
        final Spanned body = Html.fromHtml(message.getText());
        final boolean haveText = !TextUtils.isEmpty(body);

        ViewUtils.setVisibleOrGone(this.bodyView, haveText);
        // The receipt is enabled only for outgoing messages, matching the click rule in onClick.
        ViewUtils.setEnabledView(this.receiptView, outgoing);

        bodyView.setText(body);
    }

    @Override
    public final void onClick(View view) {
        // Incoming bubbles ignore clicks; the details screen opens only for a bubble last bound as
        // outgoing.
        if (this.boundOutgoing) {
            UiUtils.showTransactionDetails(getContext(), this.transactions);
        }
    }
}
