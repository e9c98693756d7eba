/*
 * Shows a text message as a TextViewWithTimeStamp and the timestamp inside a
 * ChatMessageTextLayout. The layout goes into the bubble or into an optional container.
 * bindMessage parses the message text as HTML, hides the text view when the result is empty, sets
 * the status icon and direction flag, and caps the text width at the screen width minus a fixed
 * reserve.
 */
package com.ralvera.android.ui.chat.cell;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.DimensionValue;
import com.ralvera.ViewUtils;
import com.ralvera.client.chat.ChatMessage;

public final class ChatMessageTextView extends ChatMessageBaseView {

	private static final DimensionValue stampVerticalPadding = DimensionValue.of(2, TypedValue.COMPLEX_UNIT_DIP);
	private static final DimensionValue stampHorizontalPadding = DimensionValue.of(4, TypedValue.COMPLEX_UNIT_DIP);
	private static final DimensionValue stampSpacing = DimensionValue.of(11, TypedValue.COMPLEX_UNIT_DIP);

	private static final DimensionValue layoutMargin = DimensionValue.of(1, TypedValue.COMPLEX_UNIT_DIP);

	private final int reservedWidth;
	private final TextViewWithTimeStamp textView;

	public ChatMessageTextView(Context context, boolean outgoing) {
		this(context, outgoing, null);
	}

	public ChatMessageTextView(Context context, boolean my, ViewGroup container) {
		super(context, my);
		
		// ==========================================
		// Layout

		final TextView stampView = this.timestamp;
		final int stampViewMargin = layoutMargin.toPixels(context);
		final ChatMessageTextLayout.MarginLayoutParams timeLayoutParams = 
				new ChatMessageTextLayout.MarginLayoutParams();
		
		// Only horizontal margins are set; onLayout adds them around the stamp.
		timeLayoutParams.marginLeft = stampViewMargin;
		timeLayoutParams.marginTop = 0;
		timeLayoutParams.marginRight = stampViewMargin;
		timeLayoutParams.marginBottom = 0;
		
		stampView.setLayoutParams(timeLayoutParams);

		// Dropping the font padding keeps the stamp tight to its text, which it sits beside at the
		// bottom.
		stampView.setIncludeFontPadding(false);

		// The horizontal space outside the text itself: stamp padding and spacing, the bubble
		// margins and paddings inherited from the base class, and twice the stamp margin. At
		// density 1 the local part alone is 4 + 11 + 2 = 17 pixels.
		reservedWidth = stampHorizontalPadding.toPixels(context) + stampSpacing.toPixels(context)
				+ largeMargin.toPixels(context) + smallMargin.toPixels(context)
				+ timestampPadding.toPixels(context) * 2
				+ framePadding.toPixels(context) * 2
				+ layoutMargin.toPixels(context) * 2;

		// ==========================================
		// Message part
		final int currentStampVerticalPadding = stampVerticalPadding.toPixels(context);
		final int currentStampHorizontalPadding = stampHorizontalPadding.toPixels(context);

		// The text view receives the same stamp view that is added to the layout beside it.
		final TextViewWithTimeStamp messageTextView = new TextViewWithTimeStamp(context, stampView);

		messageTextView.setId(R.id.text_view);
		messageTextView.setLinksClickable(true);
		messageTextView.setTextIsSelectable(true);
		messageTextView.setAutoLinkMask(Linkify.ALL);
		messageTextView.setPadding(currentStampHorizontalPadding, currentStampVerticalPadding,
				currentStampHorizontalPadding, currentStampVerticalPadding);
		// The size is in scaled pixels, the TextView default unit.
		messageTextView.setTextSize(17);

		this.textView = messageTextView;

		// = = = = = = = =
		
		ChatMessageTextLayout wrapper = new ChatMessageTextLayout(context);
		// ChatMessageTextLayout requires exactly two children at measure time, so nothing else may
		// be added to this wrapper.
		wrapper.addView(textView);
		wrapper.addView(this.timestamp);
	
		if (container == null) {
			this.bubble.addView(wrapper);
		} else {
			container.addView(wrapper);
			this.bubble.addView(container);
		}
	}

	public final void bindMessage(ChatMessage<?> message, final int screenWidth) {
		super.bindMessage(message);

		// The message text is treated as HTML markup, not plain text.
		final Spanned text = Html.fromHtml(message.getText());
		final boolean hasTextContent = !TextUtils.isEmpty(text);

		ViewUtils.setVisibleOrGone(textView, hasTextContent);

		textView.setMessageStatusDrawableId(statusIconFor(message.getStatus()));
		// screenWidth must be in pixels, the same unit as reservedWidth.
		textView.setMaxWidth(screenWidth - reservedWidth);
		textView.setMy(this.outgoing);
		textView.setText(text);
	}

}
