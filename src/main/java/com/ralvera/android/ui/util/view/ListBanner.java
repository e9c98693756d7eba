/*
 * Banner row with an icon and a label, inflated from its own layout in the constructor. Two static
 * styles change the label's weight and colour and set the icon and label start margins in dp.
 * Those margins are converted to pixels and go on the left or right side depending on layout
 * direction. Visibility changes go to the inner content view rather than to the banner itself.
 */
package com.ralvera.android.ui.util.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvera.RtlUtils;
import com.ralvera.ViewUtils;
import com.ralvera.android.R;

public class ListBanner extends LinearLayout {

	private final View contentView;

	protected final TextView labelView;
	protected final ImageView iconView;

	public ListBanner(Context context) {
		this(context, null, 0);
	}

	public ListBanner(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ListBanner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.view_list_bannner, this, true);

		this.contentView = findViewById(R.id.content);
		this.iconView = (ImageView) findViewById(R.id.image);
		this.labelView = (TextView) findViewById(R.id.label);
	}

	/**
	 * Generic so that callers keep their subclass type when chaining; the casts are needed to
	 * reach the private margin helpers through the type variable.
	 */
	public static <T extends ListBanner> T applyNormalStyle(T banner) {
		Resources res = banner.getContext().getResources();
		float density = res.getDisplayMetrics().density;
		banner.labelView.setTypeface(null, Typeface.NORMAL);
		banner.labelView.setTextColor(res.getColor(R.color.wiper_aqua));
		((ListBanner) banner).applyIconMargin(density, 0);
		((ListBanner) banner).applyLabelMargin(density, 6);

		return banner;
	}

	private void applyIconMargin(float density, int leftDp) {
		applyDirectionalMargins(iconView, density, leftDp);
	}

	private static void applyDirectionalMargins(View view, float density, int leftDp) {
		// LayoutParams here is LinearLayout's, so the view must sit in a LinearLayout or the cast
		// throws.
		LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();

		boolean isRtl = RtlUtils.isRtlContext(view.getContext());
		// In left-to-right layouts the dp value replaces the left margin and the right margin is
		// kept; in right-to-left layouts it replaces the right margin. Example: 6 dp at density
		// 1.5 gives (int)(9 + 0.5) = 9 px.
		int left = isRtl ? layoutParams.leftMargin : (int) (leftDp * density + 0.5f);
		int right = isRtl ? (int) (leftDp * density + 0.5f) : layoutParams.rightMargin;

		layoutParams.setMargins(left, layoutParams.topMargin, right, layoutParams.bottomMargin);
		view.setLayoutParams(layoutParams);
	}

	public static <T extends ListBanner> T applyBoldStyle(T banner) {
		float density = banner.getContext().getResources().getDisplayMetrics().density;
		banner.labelView.setTypeface(null, Typeface.BOLD);
		banner.labelView.setTextColor(Color.BLACK);
		((ListBanner) banner).applyIconMargin(density, 18);
		((ListBanner) banner).applyLabelMargin(density, 12);

		return banner;
	}

	private void applyLabelMargin(float density, int leftDp) {
		applyDirectionalMargins(labelView, density, leftDp);
	}

	public ListBanner setShown(boolean shown) {
		ViewUtils.setVisibleOrGone(this, shown);
		return this;
	}

	public void setIcon(int iconResId) {
		setIcon(getContext().getResources().getDrawable(iconResId));
	}

	public void setIcon(Drawable icon) {
		this.iconView.setImageDrawable(icon);
	}

	public void setText(int textResId) {
		setText(getContext().getResources().getString(textResId));
	}

	public void setText(CharSequence text) {
		this.labelView.setText(text);
	}

	@Override
	public void setVisibility(int visibility) {
		// The null check skips calls made before the constructor assigns contentView. The banner
		// itself is never hidden here; only its content view changes.
		if (this.contentView != null) {
			this.contentView.setVisibility(visibility);
			invalidate();
		}
	}
}
