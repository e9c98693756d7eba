/*
 * Computes the MD5 digest of a string's UTF-8 bytes and keeps it as 32 lowercase hex characters.
 * md5 hashes the bytes, toHex writes two digits per byte, and equality and hashing compare the hex
 * text.
 */
package com.ralvera;

import java.security.MessageDigest;

public final class Md5Hash {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private final String hash;

    private Md5Hash(final String hash) {
        this.hash = Checks.checkedString(hash);
    }

    private Md5Hash(final char[] hash) {
        this(new String(hash));
    }

    public static Md5Hash md5(final String body) {
        try {
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            final byte[] bytes = body.getBytes("UTF-8");

            md5.update(bytes, 0, bytes.length);

            return new Md5Hash(toHex(md5.digest()));
        } catch (final Throwable err) {
            // rethrow passes checked exceptions such as NoSuchAlgorithmException through unchanged
            // without declaring them, through the unchecked generic cast; its return type only
            // lets callers write throw.
            throw rethrow(err);
        }
    }

    private static char[] toHex(final byte[] bytes) {
        char[] ret = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; ++i) {
            // Masking with 0xFF makes the byte unsigned: byte -1 becomes 255, which gives the
            // digits f and f.
            final int x = bytes[i] & 0xFF;
            ret[i * 2] = HEX_DIGITS[x >>> 4];
            ret[(i * 2) + 1] = HEX_DIGITS[x & 0xF];
        }

        return ret;
    }

    @Override
    public boolean equals(final Object obj) {
        return (obj instanceof Md5Hash) && TextUtils2.equal(hash, ((Md5Hash) obj).hash);
    }

    @Override
    public int hashCode() {
        return hash.hashCode();
    }

    @Override
    public String toString() {
        return "MD5(" + hash + ')';
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }
}
