package com.ralvera.android.ui.wallet.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    private static byte[] luminance(BitMatrix matrix) {
        final byte[] frame = new byte[matrix.getWidth() * matrix.getHeight() * 3 / 2];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                frame[y * matrix.getWidth() + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void aScannedQrCodeIsReturnedAsTheResult() throws Exception {
        final String text = "bitcoin:1BoatSLRHtKNngkdXEeobR76b53LETtpyT?amount=0.1";
        final BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        final ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        final ScanActivity activity = controller.get();

        new ScanActivity.Decoder(activity, new android.os.Handler()).decode(luminance(matrix), 240, 240);
        ShadowLooper.idleMainLooper();

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        assertEquals(text, Shadows.shadowOf(activity).getResultIntent().getStringExtra("result"));
    }
}
