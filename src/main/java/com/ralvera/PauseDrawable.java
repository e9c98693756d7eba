/*
 * Draws a white icon that changes from two vertical bars at progress 0 to a single triangle at
 * progress 1, turning 90 degrees along the way. PROGRESS exposes the progress to property
 * animators, and each set repaints. The reversed flag, flipped by ToggleAnimatorListener after
 * each animation, changes the rotation range so the icon turns back from where it stopped. Bar
 * sizes come from dimension resources, and the rotation pivot comes from the bounds.
 */
package com.ralvera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Property;

import com.ralvera.android.R;

public final class PauseDrawable extends Drawable {

	public static final Property<PauseDrawable, Float> PROGRESS = new Property<PauseDrawable, Float>(Float.class, "progress") {

		@Override
		public Float get(PauseDrawable object) {
			return object.progress;
		}

		@Override
		public void set(PauseDrawable object, Float value) {
			object.progress = value;
			// Repaints on every set, so each animation step shows.
			object.invalidateSelf();
		}
	};

	private final float barWidth;
	private final float barHeight;
	private final float barSpacing;

	private float progress;
	private float viewWidth;
	private float viewHeight;

	public boolean reversed;

	private final Path leftBarPath = new Path();
	private final Path rightBarPath = new Path();
	private final Paint paint = new Paint();
	private final RectF bounds = new RectF();

	public PauseDrawable(Context context) {
		Resources res = context.getResources();

		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);

		barWidth = res.getDimensionPixelSize(R.dimen.pause_bar_width);
		barHeight = res.getDimensionPixelSize(R.dimen.pause_bar_height);
		barSpacing = res.getDimensionPixelSize(R.dimen.pause_bar_distance);
	}

	@Override
	public void draw(Canvas canvas) {
		// Horizontal shift reached at full progress: one eighth of the bar height.
		float verticalCutOut = barHeight / 8;

		leftBarPath.rewind();
		rightBarPath.rewind();

		// At progress 0 the left bar spans 0 to barWidth and the right bar starts barSpacing after
		// it; at 1 the gap is gone and the two halves meet at barHeight / 2.
		float endRectRight = progress * (0 - barSpacing) + barSpacing;
		float endRectLeft = (barHeight / 2 - barWidth) * progress + barWidth;
		float startRectLeft = progress * endRectLeft;
		float startRectRight = 0f;
		float endPlayTipRight = 2 * endRectLeft + endRectRight;
		float startPlayTipRight = endRectLeft + endRectRight;

		// Moves the right shape's top edge from its right corner at 0 to barHeight / 2 at 1, so
		// that shape collapses to a triangle.
		float endPlayTipLeft = endPlayTipRight + progress * (startPlayTipRight - endPlayTipRight);

		// left bar
		leftBarPath.moveTo(startRectRight, 0);
		// Heights are negative y, so the shape rises from a baseline at y = 0.
		leftBarPath.lineTo(startRectLeft, -(barHeight));
		leftBarPath.lineTo(endRectLeft, -(barHeight));
		leftBarPath.lineTo(endRectLeft, 0);
		leftBarPath.close();

		// right bar
		rightBarPath.moveTo(startPlayTipRight, 0);
		rightBarPath.lineTo(startPlayTipRight, -barHeight);
		rightBarPath.lineTo(endPlayTipLeft, -barHeight);
		rightBarPath.lineTo(endPlayTipRight, 0);
		rightBarPath.close();

		canvas.save();
		canvas.translate((verticalCutOut - 0) * progress, 0);
		// Not reversed, the icon turns from 0 to 90 degrees as progress rises; reversed, from 180
		// down to 90. It turns about the bounds center.
		canvas.rotate((reversed ? 90f : 0f) + (reversed ? 1 - progress : progress) * 90f, viewWidth / 2, viewHeight / 2);
		// Centers the shape: half its full width left of center and half its height below it,
		// since it spans y from -barHeight to 0.
		canvas.translate(viewWidth / 2 - (endPlayTipRight / 2), viewHeight / 2 + barHeight / 2);

		canvas.drawPath(leftBarPath, paint);
		canvas.drawPath(rightBarPath, paint);
		canvas.restore();
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		this.bounds.set(bounds);

		// Kept for the rotation pivot and for centering in draw.
		viewWidth = this.bounds.width();
		viewHeight = this.bounds.height();
	}

}
