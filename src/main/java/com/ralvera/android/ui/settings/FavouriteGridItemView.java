/*
 * A grid button with a centered label, an optional icon drawn above the text, and rounded-mask
 * drawing. The icon comes either from a styled XML attribute or from setIcon. Drawing goes through
 * RoundedMaskRenderer, which is kept sized to the view and is given a callback that does the
 * normal Button drawing.
 */
package com.ralvera.android.ui.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.base.Function;
import com.ralvera.GeneralUtils;
import com.ralvera.RoundedMaskRenderer;
import com.ralvera.android.R;

public class FavouriteGridItemView extends Button {
    private final TextView buttonView = this;

    private final RoundedMaskRenderer drawHelper;

	public FavouriteGridItemView(Context context) {
		this(context, null);
	}

	public FavouriteGridItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FavouriteGridItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setGravity(Gravity.CENTER);

		// Without attributes, as in the one-argument constructor, no icon is read. setIcon can
		// still supply one later.
		if (attrs != null) {
			TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.FavouriteGridItemView, defStyle, 0);

			// Index 0 is the first attribute of the FavouriteGridItemView styleable. A missing
			// value yields null and leaves no top drawable.
			setIcon(attributes.getDrawable(0));

			// The TypedArray must be recycled once it has been read.
			attributes.recycle();
		}

		drawHelper = new RoundedMaskRenderer(context, this);
	}

	@Override
	@SuppressLint("MissingSuperCall")
	public void draw(Canvas canvas) {
		// super.draw is called only through the renderer's callback, so the renderer decides how
		// normal drawing is wrapped. The callback returns the shared null Void.
		drawHelper.draw(canvas, new Function<Canvas, Void>() {
			@Override
			public Void apply(Canvas input) {
				FavouriteGridItemView.super.draw(input);
				return GeneralUtils.nullVoid;
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Keeps the renderer's size in step with the view.
		drawHelper.resize(w, h);
	}

	public final void setIcon(Drawable icon) {
		// Intrinsic bounds size the drawable to its own dimensions. A null icon clears the top
		// slot.
		buttonView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
	}
}
