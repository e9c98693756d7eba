package com.ralvera;

import java.math.BigInteger;

/**
 * Base43, the alphabet of QR codes' alphanumeric mode, so encoded data fits a QR code compactly.
 */
final class StringDecoder {
    private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ$*+-./:";
    private static final BigInteger BASE = BigInteger.valueOf(ALPHABET.length());

    private StringDecoder() {
    }

    /**
     * Leading zero digits stand for leading zero bytes.
     */
    static byte[] decode(String input) {
        BigInteger value = BigInteger.ZERO;
        int leadingZeros = 0;
        for (int i = 0; i < input.length(); i++) {
            int digit = ALPHABET.indexOf(input.charAt(i));
            if (digit < 0) {
                throw new IllegalArgumentException("not a base43 character: " + input.charAt(i));
            }
            if (digit == 0 && value.signum() == 0) {
                leadingZeros++;
            }
            value = value.multiply(BASE).add(BigInteger.valueOf(digit));
        }
        byte[] magnitude = value.signum() == 0 ? new byte[0] : value.toByteArray();
        int skip = magnitude.length > 1 && magnitude[0] == 0 ? 1 : 0;
        byte[] result = new byte[leadingZeros + magnitude.length - skip];
        System.arraycopy(magnitude, skip, result, leadingZeros, magnitude.length - skip);
        return result;
    }
}
