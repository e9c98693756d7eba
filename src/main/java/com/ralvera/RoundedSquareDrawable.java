package com.ralvera;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ralvera.android.R;
import com.ralvera.android.app.WiperApplication;

/**
 * A Drawable with a square border.
 */
public final class RoundedSquareDrawable extends BorderedDrawable {

	/**
	 * Read once at class load, so WiperApplication must already exist when this class is first
	 * used.
	 */
	private static final float CORNER_RADIUS;

	static {
		WiperApplication app = WiperApplication.getInstance();
		Resources res = app.getApplicationContext().getResources();
		CORNER_RADIUS = res.getDimension(R.dimen.square_corner_radius);
	}

	public RoundedSquareDrawable(Resources res, Bitmap bitmap) {
		this(new BitmapDrawable(res, bitmap));
	}

	public RoundedSquareDrawable(Drawable source) {
		super(source);
	}

	@Override
	public void draw(Canvas canvas) {
		RectF rect = new RectF(getBounds());

		//sometimes we have zero size bounds
		if (rect.width() <= 0 || rect.height() <= 0) {
			// Falls back to the canvas width for both sides, giving a square.
			rect.set(rect.left, rect.top, rect.left + canvas.getWidth(), rect.top + canvas.getWidth());
		}

		if (rect.width() > 0 && rect.height() > 0) {
			// Truncated to whole pixels for the shader cache.
			int w = (int) rect.width();
			int h = (int) rect.height();
			fillPaint.setShader(source.getShader(w, h));

			RectF bounds = new RectF(rect);
			// The border grows outward by the border width on every side and is drawn first. For example,
			// 100x100 with border width 4 becomes 108x108, leaving a 4 px rim around the fill.
			bounds.inset(-borderWidth, -borderWidth);

			canvas.drawRoundRect(bounds, CORNER_RADIUS, CORNER_RADIUS, borderPaint);
			canvas.drawRoundRect(rect, CORNER_RADIUS, CORNER_RADIUS, fillPaint);
		}
	}

}
