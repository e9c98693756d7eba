/*
 * Draws a solid background color with one line of white text centered in the bounds. The text size
 * starts from getTextSize, which subclasses override, and shrinks in proportion when the text is
 * wider than the bounds.
 */
package com.ralvera;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;

public class LetterDrawable extends ColorDrawable {

	private final Paint textPaint;
	private final Rect textBounds;

	private final String text;

	protected LetterDrawable(String text, int color) {
		super(color);
		final Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		final Typeface textTypeface = Typeface.defaultFromStyle(0);
		textPaint.setTypeface(textTypeface);
		textPaint.setColor(0xFFFFFFFF);
		this.textPaint = textPaint;
		textBounds = new Rect();
		this.text = text;
	}

	/**
	 * By default the text fills the full height minus the margin.
	 */
	protected float getTextSize(Rect bounds, float margin) {
		return bounds.height() - margin;
	}

	@Override
	public void draw(Canvas canvas) {

		Rect bounds = getBounds();

		//sometimes we have zero size bounds
		if (bounds.width() <= 0 || bounds.height() <= 0) {
			// Falls back to the canvas size when the bounds are empty, so the fill and the text
			// still have an area.
			bounds.set(bounds.left, bounds.top, bounds.left + canvas.getWidth(), bounds.top + canvas.getHeight());
		}

		// Fills the background color first, so the text is drawn over it.
		super.draw(canvas);

		float margin = 0;
		float textSize = getTextSize(bounds, margin);
		textPaint.setTextSize(textSize);
		float textWidth = textPaint.measureText(text);
		if (textWidth > (bounds.width() - margin)) {
			// e.g. bounds 100 px wide and text measuring 150 px give a ratio of 0.667, so a 100 px
			// size becomes about 67 px.
			final float ratio = (bounds.width() - margin) / textWidth;
			textPaint.setTextSize(textSize * ratio);
		}

		textPaint.getTextBounds(text, 0, text.length(), textBounds);

		float textMeasuredWidth = textPaint.measureText(text);
		int textHeight = (textBounds.height());

		float x = bounds.exactCenterX() - (textMeasuredWidth / 2);
		// The baseline sits half the glyph-bounds height below center; textHeight / 2 is integer
		// division.
		float y = bounds.exactCenterY() + (textHeight / 2);

		canvas.drawText(text, x, y, textPaint);
	}

}
