/*
 * Creates avatar drawables: a blank-avatar resource when there is no name, otherwise an initials
 * tile. The tile can have a fixed square intrinsic size, and its text is capped relative to the
 * bounds height.
 */
package com.ralvera;

import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.ralvera.android.R;

public class AvatarDrawableFactory extends AvatarDrawable {

	public AvatarDrawableFactory(Resources res, String name) {
		super(res, name);
	}

	/**
	 * Null or empty names get the blank drawable instead of an initials tile.
	 */
	public static Drawable createAvatar(CharSequence name, ImageView view) {
		return StringUtils2.isNullOrEmpty(name) ? view.getResources().getDrawable(R.drawable.ic_hero_blank_avatar)
		                                        : new AvatarDrawableFactory(view.getResources(), name.toString());
	}

	/**
	 * Reports sz for both intrinsic dimensions, so layouts size it as that square.
	 */
	public static AvatarDrawableFactory createSizedAvatar(Resources res, String name, final int sz) {
		return new AvatarDrawableFactory(res, name) {

			@Override
			public int getIntrinsicHeight() {
				return sz;
			}

			@Override
			public int getIntrinsicWidth() {
				return sz;
			}

		};
	}

	@Override
	protected final float getTextSize(Rect bounds, float size) {
		// Integer math: a 48 px tall bounds gives 48 * 11 / 24 = 22, below the parent's 48, so the
		// text is 22 px.
		return Math.min(bounds.height() * 11 / 24, super.getTextSize(bounds, size));
	}

}
