/*
 * Shows an invite row with an image and a label. setMode switches the row between a contacts style
 * and a messages style by changing the label's typeface and color and the left margins. The create
 * methods build through InviteItemView_, so the content, image and label fields are injected
 * before setMode reads them.
 */
package com.ralvera.android.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvera.android.R;
import com.ralvera.android.utils.Android;

public class InviteItemView extends LinearLayout {
	/**
	 * Margins are in dp and are converted to pixels in setImageMargin and setLabelMargin.
	 */
	private static final int	MESSAGES_LEFT_MARGIN	= 12;
	private static final int	MESSAGES_TEXT_MARGIN	= 0;

	private static final int	CONTACTS_LEFT_MARGIN	= 0;
	private static final int	CONTACTS_TEXT_MARGIN	= 6;

	protected View		content;
	protected View		image;
	protected TextView	label;

	public static InviteItemView createInvisible(Context context, Mode mode) {
		final InviteItemView view = create(context, mode);
		// Hides only the inner content, so the row still takes up its space in the layout.
		view.setVisible(false);
		return view;
	}

	public static InviteItemView create(Context context, Mode mode) {
		final InviteItemView view = InviteItemView_.build(context);
		view.setMode(mode);
		return view;
	}

	public InviteItemView(Context context) {
		super(context);
	}

	public InviteItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMode(Mode mode) {
		final float density = this.getContext().getResources().getDisplayMetrics().density;
		// Any mode other than CONTACTS, including null, gets the messages style, because the
		// comparison is made on the constant.
		if (Mode.CONTACTS.equals(mode)) {
			label.setTypeface(null, Typeface.NORMAL);
			label.setTextColor(this.getResources().getColor(R.color.wiper_aqua));

			this.setImageMargin(density, CONTACTS_LEFT_MARGIN);
			this.setLabelMargin(density, CONTACTS_TEXT_MARGIN);
		} else {
			label.setTypeface(null, Typeface.BOLD);
			label.setTextColor(Color.BLACK);

			this.setImageMargin(density, MESSAGES_LEFT_MARGIN);
			this.setLabelMargin(density, MESSAGES_TEXT_MARGIN);
		}
	}

	private void setImageMargin(float density, int margin) {
		// LayoutParams here is LinearLayout.LayoutParams, so the image's parent must be a
		// LinearLayout. Only the left margin changes. At density 1.5, 12dp becomes 12 * 1.5 + 0.5
		// = 18.5, truncated to 18px.
		final LayoutParams params = (LayoutParams) image.getLayoutParams();
		params.setMargins((int) (margin * density + 0.5f),
				params.topMargin,
				params.rightMargin,
				params.bottomMargin);
		// Setting the params again is what makes the view pick up the changed margin.
		image.setLayoutParams(params);
	}

	private void setLabelMargin(float density, int margin) {
		final LayoutParams params = (LayoutParams) label.getLayoutParams();
		params.setMargins((int) (margin * density + 0.5f),
				params.topMargin,
				params.rightMargin,
				params.bottomMargin);
		label.setLayoutParams(params);
	}

	public void setVisible(boolean visible) {
		// Toggles the content child, not this view, then asks for a redraw.
		Android.setViewVisible(content, visible);
		this.invalidate();
	}

	public static enum Mode {
		MESSAGES, CONTACTS
	}

}
