package com.ralvera.android.ui.util.avatars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that shows its image cut to a circle.
 */
public class CircleImageView extends ImageView {
    private final Path clip = new Path();
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int borderWidth;

    {
        border.setStyle(Paint.Style.STROKE);
        border.setColor(Color.TRANSPARENT);
    }

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clip.reset();
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(clip);
        super.onDraw(canvas);
        if (borderWidth > 0 && border.getColor() != Color.TRANSPARENT) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, (Math.min(getWidth(), getHeight()) - borderWidth) / 2f, border);
        }
    }

    /** The colour of the ring drawn around the circle. */
    public void setBorderColor(int color) {
        border.setColor(color);
        if (borderWidth == 0) {
            setBorderWidth(Math.round(2 * getResources().getDisplayMetrics().density));
        }
        invalidate();
    }

    public int getBorderColor() {
        return border.getColor();
    }

    /** The width in pixels of the ring drawn around the circle. */
    public void setBorderWidth(int width) {
        borderWidth = width;
        border.setStrokeWidth(width);
        invalidate();
    }
}
