package com.ralvera;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.Interpolator;

/**
 * Rings that run outward from the voice-note button while it records: each ring starts at the
 * inner radius and fades out as it reaches the outer one. {@link #start()} runs them; they run
 * until the animator is ended.
 */
public final class WaveDrawable extends Drawable {
    private static final long WAVE_DURATION = 1500;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int color;
    private final int outerRadius;
    private final int innerRadius;
    private final int waveCount;
    public Interpolator interpolator;
    public ValueAnimator animator;
    private float phase;
    private int alpha = 255;

    public WaveDrawable(int color, int outerRadius, int innerRadius, int waveWidth, int allWavesWidth) {
        this.color = color;
        this.outerRadius = outerRadius;
        this.innerRadius = innerRadius;
        this.waveCount = Math.max(1, allWavesWidth / Math.max(1, waveWidth));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(waveWidth);
        paint.setColor(color);
    }

    public void start() {
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(WAVE_DURATION);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    phase = (Float) animation.getAnimatedValue();
                    invalidateSelf();
                }
            });
        }
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        if (!animator.isRunning()) {
            animator.start();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        for (int i = 0; i < waveCount; i++) {
            final float progress = (phase + (float) i / waveCount) % 1f;
            paint.setColor(color);
            paint.setAlpha((int) (alpha * (1f - progress)));
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), innerRadius + progress * (outerRadius - innerRadius), paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
