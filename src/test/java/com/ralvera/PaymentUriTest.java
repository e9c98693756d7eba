package com.ralvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ralvera.wallet.data.BitcoinPayment;

import org.bitcoinj.core.Address;
import org.bitcoinj.core.Coin;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.params.MainNetParams;
import org.bitcoinj.uri.BitcoinURIParseException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

@RunWith(RobolectricTestRunner.class)
public class PaymentUriTest {
    private final Address address = new ECKey().toAddress(MainNetParams.get());

    @Test
    public void theReceiveQrCodeReadsBackAsAPaymentToTheAddress() throws Exception {
        final Bitmap image = QrCodeRenderer.encodeQrCode(BitcoinUriEncoder.encode(address), 240);
        final int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = pixels[i] == 0 ? 0xFFFFFFFF : pixels[i];
        }
        final String qr = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        assertTrue(qr, qr.startsWith("bitcoin:"));

        final BitcoinPayment payment = new PaymentUri(qr).parse().get();
        assertEquals(address, payment.getAddress());
        assertEquals(Coin.ZERO, payment.getAmount());
    }

    @Test
    public void aRequestCarriesItsAmountAndLabel() throws Exception {
        final BitcoinPayment payment = new PaymentUri("bitcoin:" + address + "?amount=0.015&label=Pizza").parse().get();
        assertEquals(Coin.parseCoin("0.015"), payment.getAmount());
        assertEquals("Pizza", payment.memo);
        assertNull(payment.message);
    }

    @Test
    public void textThatIsNoBitcoinUriFails() throws InterruptedException {
        for (String scanned : new String[] {"http://example.com", "bitcoin:", "bitcoin:notanaddress"}) {
            try {
                new PaymentUri(scanned).parse().get();
                fail(scanned);
            } catch (ExecutionException e) {
                assertTrue(scanned, e.getCause() instanceof BitcoinURIParseException);
            }
        }
    }
}
