/*
 * Shows a media item in a chat bubble by binding it to a generated AttachmentShareView, with the
 * message timestamp styled as a small stamp. The constructor builds the share view and stamp and
 * places them either in the bubble or in a frame inside an optional container. bindMessage fills
 * the base message fields first and then hands the media item to the share view.
 */
package com.ralvera.android.ui.chat.cell;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.DimensionValue;
import com.ralvera.client.chat.ChatMessage;
import com.ralvera.client.media.MediaItem;

public final class ChatMessageMediaView extends ChatMessageBaseView {

	/**
	 * Dip values converted to pixels for the stamp's padding and margins.
	 */
	private static final DimensionValue bottomPadding = DimensionValue.of(1, TypedValue.COMPLEX_UNIT_DIP);
	private static final DimensionValue topPadding = DimensionValue.of(1, TypedValue.COMPLEX_UNIT_DIP);
	private static final DimensionValue rightPadding = DimensionValue.of(3, TypedValue.COMPLEX_UNIT_DIP);
	private static final DimensionValue leftPadding = DimensionValue.of(3, TypedValue.COMPLEX_UNIT_DIP);
	private static final DimensionValue stampMargin = DimensionValue.of(4, TypedValue.COMPLEX_UNIT_DIP);

	private final AttachmentShareView shareView;

	public ChatMessageMediaView(Context context, boolean sent) {
		this(context, sent, null);
	}

	public ChatMessageMediaView(Context context, boolean sent, ViewGroup container) {
		super(context, sent);

		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// The share view is obtained from a static factory on the generated subclass rather than
		// through a constructor.
		this.shareView = AttachmentShareView_.create(context);

		final AttachmentShareView shareView = this.shareView;
		shareView.setLayoutParams(layoutParams);

		// ================================================
		// Attachment stamp
		final TextView timestamp = this.timestamp;
		final int stampColor = context.getResources().getColor(R.color.wiper_background);
		final int stampMargin = ChatMessageMediaView.stampMargin.toPixels(context);

		final FrameLayout.LayoutParams stampLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// RIGHT is absolute, so the stamp stays at the right edge even in right-to-left layouts.
		stampLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		stampLayoutParams.setMargins(stampMargin, 0, stampMargin, stampMargin);

		timestamp.setTextColor(stampColor);
		timestamp.setLayoutParams(stampLayoutParams);
		timestamp.setBackgroundResource(R.drawable.background_attachment_stamp);
		timestamp.setPadding(leftPadding.toPixels(context), topPadding.toPixels(context),
				rightPadding.toPixels(context),
				bottomPadding.toPixels(context));

		// Without a container both views go into the bubble; otherwise they are wrapped in a frame
		// inside the container, and the container is added to the bubble.
		if (container == null) {
			bubble.addView(shareView);
			bubble.addView(this.timestamp);
		} else {
			final FrameLayout containerWrapper = new FrameLayout(context);
			containerWrapper.setLayoutParams(new ViewGroup
					.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			containerWrapper.addView(shareView);
			containerWrapper.addView(this.timestamp);
			container.addView(containerWrapper);
			this.bubble.addView(container);
		}
	}

	public final void bindMessage(ChatMessage<?> message, MediaItem content) {
		super.bindMessage(message);
		shareView.bind(content);
	}

}
