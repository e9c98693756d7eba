/*
 * Draws a scanning overlay. The area outside a frame rectangle is shaded, the frame border blinks,
 * and detected result points are shown as dots that fade out over 500 ms. After frameBitmap is
 * set, that bitmap is drawn inside the frame and redrawing stops. Nothing is drawn until
 * setFraming supplies the frame and the source rectangle. Other code adds points to the public
 * map, keyed by point with the time in milliseconds as the value.
 */
package com.ralvera.android.ui.wallet.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.ralvera.android.R;
import com.google.zxing.ResultPoint;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

public class ScannerView extends View {
	
	private final int maskColor;
	private final int resultColor;
	
	private final Paint fill;
	private final Paint line;
	private final Paint dot;

	private Rect frameRect;
	private Rect sourceRect;
	
	public Bitmap frameBitmap;
	/**
	 * A concurrent map lets onDraw iterate and remove expired entries while other code adds new
	 * ones. Point coordinates are in source-rectangle space.
	 */
	public final ConcurrentHashMap<ResultPoint, Long> detectedPoints = new ConcurrentHashMap<ResultPoint, Long>(16);
	
	public ScannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		final Resources res = getResources();
		this.maskColor = res.getColor(R.color.wiper_scan_mask);
		this.resultColor = res.getColor(R.color.wiper_scan_result_view);
		final int laserColor = res.getColor(R.color.wiper_scan_laser);
		final int resultPointColor = res.getColor(R.color.wiper_scan_dot);
		
		this.fill = new Paint();
		this.fill.setStyle(Paint.Style.FILL);
		this.line = new Paint();
		this.line.setColor(laserColor);
		this.line.setStrokeWidth(8);
		this.line.setStyle(Paint.Style.STROKE);
		this.dot = new Paint();
		this.dot.setColor(resultPointColor);
		this.dot.setAlpha(160);
		this.dot.setStyle(Paint.Style.STROKE);
		this.dot.setStrokeWidth(8);
		this.dot.setAntiAlias(true);

	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// Draw only once the framing has been set
		if (null != frameRect) {
			final long currentTime = System.currentTimeMillis();
			final int width = canvas.getWidth();
			final int height = canvas.getHeight();
			
			fill.setColor(frameBitmap == null ? maskColor : resultColor);
			// The four rectangles cover everything outside the frame: above it, to its left, to
			// its right and below it. The +1 offsets keep the frame's bottom and right edge rows
			// unshaded.
			canvas.drawRect(0, 0, width, frameRect.top, fill);
			canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom + 1, fill);
			canvas.drawRect(frameRect.right + 1, frameRect.top, width, frameRect.bottom + 1, fill);
			canvas.drawRect(0, frameRect.bottom + 1, width, height, fill);
			
			if (frameBitmap == null) {
				// The phase flips every 600 ms. For example, time 1200 gives 2, which is even, so
				// alpha is 160; time 1800 gives 3, which is odd, so alpha is 255.
				boolean lineOn = (currentTime / 600L) % 2 == 0;
				line.setAlpha(lineOn ? 160 : 255);
				canvas.drawRect(frameRect, line);
				
				final int left = frameRect.left;
				final int top = frameRect.top;
				// These scales map source coordinates onto the frame. For example, a
				// 200-pixel-wide source in a 400-pixel frame gives scaleX 2, so x 50 is drawn at
				// left + 100.
				final float scaleX = (float) frameRect.width() / sourceRect.width();
				final float scaleY = (float) frameRect.height() / sourceRect.height();
				
				final Iterator<Map.Entry<ResultPoint, Long>> iter = detectedPoints.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<ResultPoint, Long> entry = iter.next();
					long lifeTime = currentTime - entry.getValue();
					if (lifeTime < 500) {
						// Alpha falls linearly with age. At age 0 it is 256; at age 250 it is 128;
						// just before 500 it approaches 0.
						dot.setAlpha((int) (256 * (500 - lifeTime) / 500));
						final ResultPoint point = entry.getKey();
						canvas.drawPoint(
								left + (int) (point.getX() * scaleX), 
								top + (int) (point.getY() * scaleY), 
						dot);
    				} else {
    					// Points 500 ms or older are removed from the map, so it does not keep
    					// growing while scanning.
    					iter.remove();
    				}
				}

				// schedule redraw
				this.postInvalidateDelayed(100L);
			}
			else {
				// With a bitmap present no delayed invalidate is scheduled, so the overlay stays
				// static until something else invalidates it.
				canvas.drawBitmap(frameBitmap, null, frameRect, fill);
			}
		}
	}

	/**
	 * The two rectangles must be set together, because onDraw divides by sourceRect's size
	 * whenever frameRect is non-null.
	 */
	public void setFraming(@Nonnull final Rect framingRect, @Nonnull final Rect sourceRect) {
		this.frameRect = framingRect;
		this.sourceRect = sourceRect;
		invalidate();
	}

	
}
