/*
 * Forwards each candidate point reported by the zxing decoder to the scanner view on the UI
 * thread, recording it with the current time and redrawing the view so the overlay shows it.
 */
package com.ralvera.android.ui.wallet.activity;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.ralvera.android.ui.wallet.view.ScannerView;

final class DetectedPointCallback
    implements ResultPointCallback
{
    final ScanActivity.Decoder decoder;

    DetectedPointCallback(final ScanActivity.Decoder decoder)
    {
        this.decoder = decoder;
    }

    @Override
    public final void foundPossibleResultPoint(final ResultPoint point)
    {
        // Android views may be changed only on the UI thread, so the map update and redraw are
        // posted there.
        decoder.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run()
            {
                // Remember when the point was seen so the scanner overlay can draw it.
                final ScannerView scannerView = decoder.activity.scannerView;
                scannerView.detectedPoints.put(point, Long.valueOf(System.currentTimeMillis()));
                scannerView.invalidate();
            }
        });
    }
}
