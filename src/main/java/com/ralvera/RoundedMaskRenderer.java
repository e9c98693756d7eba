/*
 * Draws content with 4dp rounded corners. The content is drawn into an offscreen ARGB layer, an
 * alpha mask then erases the corners, and the layer is copied onto the target canvas. resize must
 * be called with the view's size before draw, because draw uses both bitmaps. The constructor
 * enables drawing on the given view.
 */
package com.ralvera;

import com.google.common.base.Function;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;

public final class RoundedMaskRenderer {

    private final Paint bitmapPaint;
    private final Paint maskPaint;
    private final float cornerRadius;
    private Bitmap layerBitmap;
    private Bitmap maskBitmap;

    public RoundedMaskRenderer(Context context, View view) {
        this.cornerRadius = DimensionValue.toPixels(4, TypedValue.COMPLEX_UNIT_DIP, context);
        this.bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // With CLEAR, every pixel the mask covers becomes transparent in the layer, which is how
        // the corners are removed.
        this.maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Clears the view's will-not-draw flag so the framework calls its onDraw.
        view.setWillNotDraw(false);
    }

    // Reconfigures the bitmap in place on API 19+ when the new size fits, otherwise recycles it and
    // allocates a new one.
    private static Bitmap reuseBitmap(Bitmap bitmap, int width, int height, Bitmap.Config config) {
        final Bitmap target;
        if (bitmap != null && AndroidHelpers.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
            Bitmap reused = bitmap;
            try {
                bitmap.reconfigure(width, height, config);
            } catch (IllegalArgumentException e) {
                // The new size does not fit the existing allocation, so a larger bitmap replaces it.
                bitmap.recycle();
                reused = Bitmap.createBitmap(width, height, config);
            }
            target = reused;
        } else {
            // Before KITKAT bitmaps cannot be reconfigured, so any old bitmap is recycled and a
            // new one is always allocated.
            if (bitmap != null) {
                bitmap.recycle();
            }
            target = Bitmap.createBitmap(width, height, config);
        }
        return target;
    }

    public final void resize(int width, int height) {
        layerBitmap = reuseBitmap(layerBitmap, width, height, Bitmap.Config.ARGB_8888);
        // The mask is rebuilt on every resize because its shape depends on the width and height.
        maskBitmap = createMaskBitmap(maskBitmap, width, height, cornerRadius);
    }

    // The mask is opaque only outside the rounded rectangle, so drawing it with CLEAR cuts the corners.
    private static Bitmap createMaskBitmap(Bitmap maskInput, int width, int height, float cornerRadius) {
        final Bitmap input = reuseBitmap(maskInput, width, height, Bitmap.Config.ALPHA_8);
        final Canvas maskCanvas = new Canvas(input);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        maskCanvas.drawRect(0, 0, width, height, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        maskCanvas.drawRoundRect(new RectF(0.0f, 0.0f, width, height), cornerRadius, cornerRadius, paint);
        return input;
    }

    public final void draw(Canvas canvas, Function<Canvas, Void> drawer) {
        // Order matters: the drawer paints first, the mask then clears the corners, and only then
        // is the layer copied to the real canvas.
        final Canvas layerCanvas = new Canvas(this.layerBitmap);
        drawer.apply(layerCanvas);
        layerCanvas.drawBitmap(this.maskBitmap, 0.0f, 0.0f, this.maskPaint);
        canvas.drawBitmap(this.layerBitmap, 0.0f, 0.0f, this.bitmapPaint);
    }
}
