/*
 * Renders text as a QR code bitmap and turns encoded strings back into bytes. encodeQrCode asks
 * ZXing for a square matrix with no margin and the highest error correction level, then copies it
 * pixel by pixel into an ARGB bitmap. decompress and decodeBytes both rely on StringDecoder.
 * decompress also reads a one-character prefix that decides whether the decoded bytes are
 * gunzipped.
 */
package com.ralvera;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** QR utils class. */
public class QrCodeRenderer {
    private static final QRCodeWriter qrWriter = new QRCodeWriter();
    private static final Logger logger = LoggerFactory.getLogger(QrCodeRenderer.class);

    /**
     * Returns null when ZXing reports a WriterException; empty content throws
     * IllegalArgumentException, which is not caught here.
     */
    public static Bitmap encodeQrCode(@Nonnull String content, int size) {
        Bitmap qrBitmap;

        try {
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.MARGIN, 0);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

            BarcodeFormat format = BarcodeFormat.QR_CODE;
            if (content.isEmpty()) {
                throw new IllegalArgumentException("Found empty contents");
            }
            if (format != BarcodeFormat.QR_CODE) {
                throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
            }
            if (size < 0 || size < 0) {
                throw new IllegalArgumentException("Requested dimensions are too small: " + size + "x" + size);
            }

            ErrorCorrectionLevel requestedLevel = (ErrorCorrectionLevel) hints.get(EncodeHintType.ERROR_CORRECTION);
            ErrorCorrectionLevel errorLevel = requestedLevel != null ? requestedLevel : ErrorCorrectionLevel.L;
            Integer margin = (Integer) hints.get(EncodeHintType.MARGIN);
            int quietZone = margin != null ? margin.intValue() : 4;

            // Width and height are read back from the matrix rather than assumed to equal size.
            BitMatrix result = qrWriter.encode(content, format, size, size, hints);
            int width = result.getWidth();
            int height = result.getHeight();
            int[] pixels = new int[width * height];

            // Set modules become opaque black, all others stay transparent
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0;
                }
            }

            // ARGB_8888 keeps the alpha channel, so unset modules stay transparent over whatever
            // is drawn behind the image.
            qrBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            qrBitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        } catch (WriterException e) {
            logger.info("problem creating qr code", e);
            qrBitmap = null;
        }

        return qrBitmap;
    }

    public static byte[] decompress(@Nonnull String string) throws IOException {
        // The first character is a flag, not data: 'Z' marks gzip-compressed content and anything
        // else is read as is. An empty string throws StringIndexOutOfBoundsException here.
        final boolean compressed = string.charAt(0) == 'Z';
        final byte[] bytes = StringDecoder.decode(string.substring(1));
        InputStream in = new ByteArrayInputStream(bytes);
        if (compressed) {
            in = new GZIPInputStream(in);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] buffer = new byte[4096];
        int read;

        try {
            // Copies in chunks of up to 4096 bytes until the stream reports its end; the finally
            // block closes both streams even when a read fails.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
            in.close();
        }
        return out.toByteArray();
    }

    public static byte[] decodeBytes(@Nonnull String s) {
        // Plain decode, with no flag character and no decompression.
        return StringDecoder.decode(s);
    }
}
