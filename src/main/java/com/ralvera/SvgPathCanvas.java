/*
 * Acts as a recording canvas for SvgUtils. It reports a fixed width and height to whatever renders
 * into it and, instead of drawing, keeps each path as an SvgUtils.SvgPath in utils.paths.
 */
package com.ralvera;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

public final class SvgPathCanvas extends Canvas {
    final SvgUtils utils;
    final int width;
    final int height;
    final float strokeWidth;
    private final Matrix matrix = new Matrix();

    public SvgPathCanvas(SvgUtils utils, int width, int height, float strokeWidth) {
        this.utils = utils;
        this.width = width;
        this.height = height;
        this.strokeWidth = strokeWidth;
    }

    @Override
    public final int getWidth() {
        return this.width;
    }

    @Override
    public final int getHeight() {
        return this.height;
    }

    @Override
    public final void drawPath(Path path, Paint paint) {
        Path transformedPath = new Path();
        this.getMatrix(this.matrix);
        // Copying through the canvas's current matrix makes each recorded path carry the
        // renderer's scaling and translation.
        path.transform(this.matrix, transformedPath);
        // These calls change the renderer's own Paint object, which the recorded SvgPath then
        // keeps.
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(this.strokeWidth);
        this.utils.paths.add(new SvgUtils.SvgPath(transformedPath, paint));
    }
}
