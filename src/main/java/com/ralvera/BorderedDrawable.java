/*
 * Base for drawables that paint a source image inside a border. DrawableBitmapSource renders the
 * source drawable to a square bitmap and returns a BitmapShader for it. Subclasses put that shader
 * on fillPaint in draw and paint the border with borderPaint. The shader is cached per size and
 * rebuilt only when the width or height changes. Alpha and color filters go to both paints, and
 * the intrinsic size is the source's smaller side.
 */
package com.ralvera;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;

/**
 * A drawable that renders a source drawable together with a border.
 * <p/>
 * Implementations must override the draw method to do custom bordering.
 */
public abstract class BorderedDrawable extends Drawable {

	protected final Paint fillPaint = createPaint();
	protected final Paint borderPaint = createPaint();
	protected final DrawableBitmapSource source;

	/**
	 * Set through setBorderWidth, which clamps negative values to 0.
	 */
	protected int borderWidth;
	private boolean shadowEnabled;

	public BorderedDrawable(Drawable source) {
		this.source = new DrawableBitmapSource(source);
	}

	public final void setBorderWidth(int width) {
		borderWidth = Math.max(width, 0);
		invalidateSelf();
	}

	public final void setShadowEnabled(boolean enabled) {
		if (enabled) {
			// Blur radius 4, shifted 2 px down, opaque black; it only shows around what
			// borderPaint draws.
			borderPaint.setShadowLayer(4.0f, 0.0f, 2.0f, 0xFF000000);
		}
		else {
			borderPaint.clearShadowLayer();
		}
		this.shadowEnabled = enabled;
		invalidateSelf();
	}

	public final void setBorderColor(int color) {
		borderPaint.setColor(color);
		invalidateSelf();
	}

	@Override
	public Drawable getCurrent() {
		return this.source.drawable;
	}

	@Override
	public int getIntrinsicHeight() {
		return getSize();
	}

	@Override
	public int getIntrinsicWidth() {
		return getSize();
	}

	@Override
	public int getMinimumHeight() {
		// The border width plus 2 px, on top of the base minimum.
		return borderWidth + super.getMinimumHeight() + 2;
	}

	@Override
	public int getMinimumWidth() {
		return borderWidth + super.getMinimumWidth() + 2;
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		// Keeps the wrapped drawable's bounds the same as this drawable's.
		source.drawable.setBounds(bounds);
		super.onBoundsChange(bounds);
	}

	@Override
	public void setAlpha(int alpha) {
		fillPaint.setAlpha(alpha);
		borderPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		fillPaint.setColorFilter(cf);
		borderPaint.setColorFilter(cf);
		invalidateSelf();
	}

	private static Paint createPaint() {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		return paint;
	}

	private int getSize() {
		// The smaller source side, so a 120x80 source reports 80x80.
		return Math.min(this.source.drawable.getIntrinsicWidth(), this.source.drawable.getIntrinsicHeight());
	}

	public static Bitmap toThumbnail(Drawable drawable, int w, int h) {
		// The result is always square at the smaller side: a 120x80 request gives 80x80.
		int size = Math.min(w, h);
		Bitmap bm;
		if (drawable instanceof BitmapDrawable) {
			Bitmap original = ((BitmapDrawable) drawable).getBitmap();
			// Bitmap sources are scaled and center-cropped to the square by ThumbnailUtils.
			bm = ThumbnailUtils.extractThumbnail(original, size, size, 0);
		}
		else {
			bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bm);
			// Other drawables are drawn into a new ARGB bitmap, which resets the drawable's bounds
			// to the bitmap size.
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bm;
	}

	/**
	 * Shader source backed by the wrapped drawable; its bitmaps come from toThumbnail at the
	 * requested size.
	 */
	public static final class DrawableBitmapSource extends BitmapShaderCache {

		public final Drawable drawable;

		DrawableBitmapSource(Drawable src) {
			drawable = src;
		}

		@Override
		protected Bitmap createBitmap(int width, int height) {
			return toThumbnail(drawable, width, height);
		}

	}

	/**
	 * Builds a clamped BitmapShader for a size on demand and keeps it until another size is asked
	 * for. The cached size starts at 0x0, so the first request with a non-empty size always builds
	 * one.
	 */
	abstract static class BitmapShaderCache {

		private int cachedWidth;
		private int cachedHeight;
		private Bitmap cachedBitmap;
		private Shader shader;

		/**
		 * Counts as a change when either width or height differs.
		 */
		private boolean sizeChanged(int newWidth, int newHeight) {
			return cachedWidth != newWidth || cachedHeight != newHeight;
		}

		protected abstract Bitmap createBitmap(int width, int height);

		public final Shader getShader(int w, int h) {
			boolean useCurrent = !sizeChanged(w, h) && cachedBitmap != null && shader != null;

			if (!useCurrent) {
				// Keeps the existing bitmap only when the size is unchanged; a new bitmap instance
				// gets a new shader.
				Bitmap newBitmap = (sizeChanged(w, h) || cachedBitmap == null) ? createBitmap(w, h) : cachedBitmap;
				if (cachedBitmap != newBitmap) {
					cachedBitmap = newBitmap;
					shader = new BitmapShader(cachedBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				}

				// Recorded even when the bitmap is reused, so the next call with this size takes
				// the fast path.
				cachedWidth = w;
				cachedHeight = h;
			}
			return shader;
		}

	}

}
