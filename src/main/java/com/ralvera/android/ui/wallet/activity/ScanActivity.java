package com.ralvera.android.ui.wallet.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ralvera.android.R;
import com.ralvera.android.ui.wallet.view.ScannerView;

import java.util.EnumMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a QR code through the camera and returns its text under the extra "result".
 */
public final class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final Logger LOG = LoggerFactory.getLogger(ScanActivity.class);

    ScannerView scannerView;
    Vibrator vibrator;
    private SurfaceView previewView;
    private Camera camera;
    private HandlerThread decodeThread;
    private Decoder decoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        scannerView = (ScannerView) findViewById(R.id.scan_frame);
        previewView = (SurfaceView) findViewById(R.id.scan_preview);
        previewView.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        decodeThread = new HandlerThread("qr-decoder");
        decodeThread.start();
        decoder = new Decoder(this, new Handler(decodeThread.getLooper()));
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            LOG.error("camera not available", e);
            finish();
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        decodeThread.quit();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
                final Camera.Size size = camera.getParameters().getPreviewSize();
                scannerView.setFraming(new Rect(0, 0, previewView.getWidth(), previewView.getHeight()),
                        new Rect(0, 0, size.width, size.height));
                camera.setOneShotPreviewCallback(this);
            } catch (Exception e) {
                LOG.error("camera preview failed", e);
                finish();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        final Camera.Size size = camera.getParameters().getPreviewSize();
        decoder.post(data, size.width, size.height);
    }

    final void requestNextFrame() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(this);
        }
    }

    /**
     * Decodes preview frames on its own thread; a frame without a code asks for the next one.
     */
    static final class Decoder {
        final ScanActivity activity;
        private final Handler handler;
        private final QRCodeReader reader = new QRCodeReader();
        private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

        Decoder(ScanActivity activity, Handler handler) {
            this.activity = activity;
            this.handler = handler;
            hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new DetectedPointCallback(this));
        }

        void post(final byte[] data, final int width, final int height) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    decode(data, width, height);
                }
            });
        }

        void decode(byte[] data, int width, int height) {
            final PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            try {
                final Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
                final int[] pixels = source.renderThumbnail();
                final Bitmap bitmap = Bitmap.createBitmap(pixels, source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888)
                        .copy(Bitmap.Config.ARGB_8888, true);
                activity.runOnUiThread(new ShowScanResultTask(this, result, bitmap, 0.5f));
            } catch (ReaderException e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.requestNextFrame();
                    }
                });
            } finally {
                reader.reset();
            }
        }
    }
}
