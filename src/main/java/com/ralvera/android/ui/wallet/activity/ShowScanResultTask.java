/*
 * Presents a successful scan. It vibrates briefly, draws the decoder's result points onto the
 * captured frame, and shows that frame in the scanner view. It then returns the decoded text as
 * the activity result and posts a ScanFinisher to close the activity. The activity, its vibrator
 * and its scanner view are all reached through the given decoder.
 */
package com.ralvera.android.ui.wallet.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;

import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.ralvera.android.R;
import com.ralvera.android.ui.wallet.view.ScannerView;

final class ShowScanResultTask implements Runnable {
    final ScanActivity.Decoder decoder;
    final Bitmap               resultBitmap;
    /**
     * The canvas is scaled by this factor, so each point's coordinates are multiplied by it before
     * drawing; for example, a point at x 100 with a factor of 2 lands at x 200 on the bitmap.
     */
    final float                scaleFactor;
    final Result               result;

    ShowScanResultTask (final ScanActivity.Decoder decoder, final Result result, final Bitmap bitmap, final float scaleFactor) {
        this.decoder = decoder;
        this.result = result;
        resultBitmap = bitmap;
        this.scaleFactor = scaleFactor;
    }

    @Override
    public final void run() {
        final ScanActivity activity = decoder.activity;
        activity.vibrator.vibrate(50L);
        final ResultPoint points[] = result.getResultPoints();
        // With no result points the frame is shown as captured, without dots.
        if (points != null && points.length > 0) {
            // Mark the points the decoder found on the captured frame.
            final Paint paint = new Paint();
            paint.setColor(activity.getResources().getColor(R.color.wiper_scan_result_dots));
            paint.setStrokeWidth(10F);
            final Canvas canvas = new Canvas(resultBitmap);
            canvas.scale(scaleFactor, scaleFactor);
            final int pointCount = points.length;
            int index = 0;
            while (index < pointCount) {
                final ResultPoint point = points[index];
                canvas.drawPoint(point.getX(), point.getY(), paint);
                index++;
            }
        }
        final ScannerView scannerView = activity.scannerView;
        scannerView.frameBitmap = resultBitmap;
        scannerView.invalidate();
        final Intent intent = new Intent();
        intent.putExtra("result", result.getText());
        // The decoded text is returned under the extra "result".
        activity.setResult(Activity.RESULT_OK, intent);

        // Handler() binds to the current thread's looper, so the finish runs after this task
        // returns rather than inside it.
        new Handler().post(new ScanFinisher(activity));
    }
}
