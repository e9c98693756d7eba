package com.ralvera;

import android.graphics.Canvas;
import android.graphics.Paint;

import uk.co.deanwild.materialshowcaseview.shape.Shape;

/**
 * The circle a hint showcase leaves clear around its target, of a fixed radius in pixels.
 * fitToTarget asks for the circle to follow the target's size instead; the hint turns it off.
 */
public final class HintCircleShape implements Shape {
    private final int radius;
    public boolean fitToTarget = true;

    public HintCircleShape(int radius) {
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y) {
        canvas.drawCircle(x, y, radius, paint);
    }
}
