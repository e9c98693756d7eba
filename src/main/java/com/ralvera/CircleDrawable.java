package com.ralvera;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * A drawable drawn as a circle with a circular border.
 */
public final class CircleDrawable extends BorderedDrawable {

	public CircleDrawable(Resources res, Bitmap bitmap) {
		this(new BitmapDrawable(res, bitmap));
	}

	public CircleDrawable(Drawable drawable) {
		super(drawable);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		//sometimes we have zero size bounds
		if (bounds.width() <= 0 || bounds.height() <= 0) {
			// Falls back to the canvas width for both sides, giving a square.
			bounds.set(bounds.left, bounds.top, bounds.left + canvas.getWidth(), bounds.top + canvas.getWidth());
		}

		if (bounds.width() > 0 && bounds.height() > 0) {
			fillPaint.setShader(source.getShader(bounds.width(), bounds.height()));
			// With bounds of 100 and border width 5, the radius is 45. The border circle is then 46 and
			// the fill circle 41, since both are inset by 4 px.
			int radius = (Math.min(bounds.width(), bounds.height()) - (borderWidth * 2)) / 2;
			canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), borderWidth + radius - 4.0f, borderPaint);
			canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius - 4.0f, fillPaint);
		}
	}

}
