/*
 * Stores string pairs in a private SharedPreferences file, with both names and values
 * AES-encrypted and Base64-encoded. The constructor derives a 128-bit key from the password and
 * prepares three ciphers: two CBC ciphers for values and one ECB cipher for names. Names are
 * encrypted deterministically, so encryptKey gives the same stored name each time, which lets
 * getValue find entries written by putAll. Crypto and encoding failures surface as
 * SecurePreferencesException.
 */
package com.ralvera;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.ralvera.android.utils.SecurePreferencesException;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.NonNull;

public final class SecurePreferences {
    private final boolean encrypted;
    public final SharedPreferences preferences;
    private final Cipher encryptCipher;
    private final Cipher decryptCipher;
    private final Cipher ecbCipher;

    public SecurePreferences(Context context, String preferencesName, String password) throws SecurePreferencesException {
        try {
            this.encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.ecbCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

            byte[] iv = new byte[this.encryptCipher.getBlockSize()];
            // The IV is the first block-size bytes (16 for AES) of a fixed literal. Every value
            // therefore uses the same IV, and values decrypt in any instance built with the same
            // password.
            System.arraycopy("dyemsodasjifudslldbwdofshaufihadsf".getBytes(), 0, iv, 0, this.encryptCipher.getBlockSize());
            IvParameterSpec ivParams = new IvParameterSpec(iv);

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.reset();

            // The first 16 bytes of the SHA-256 digest of the UTF-8 password, giving an AES-128
            // key.
            byte[] keyBytes = Arrays.copyOf(md.digest(password.getBytes("UTF-8")), 16);
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES/CBC/PKCS5Padding");

            // Only the raw bytes are reused; they are re-wrapped with algorithm AES for the
            // ciphers.
            SecretKeySpec secretKey = new SecretKeySpec(key.getEncoded(), "AES");
            this.encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParams);
            this.decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParams);
            // ECB mode takes no IV.
            this.ecbCipher.init(Cipher.ENCRYPT_MODE, secretKey);

            this.preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
            this.encrypted = true;
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new SecurePreferencesException(e);
        }
    }

    /**
     * doFinal resets the cipher to its initialized state, so the shared cipher instances can serve
     * repeated calls.
     */
    private static String encryptString(String value, Cipher cipher) throws SecurePreferencesException {
        byte[] cleartext;
        try {
            cleartext = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SecurePreferencesException(e);
        }

        return Base64.encodeToString(doCipher(cipher, cleartext), Base64.NO_WRAP);
    }

    private static byte[] doCipher(Cipher cipher, byte[] cleartext) throws SecurePreferencesException {
        try {
            return cipher.doFinal(cleartext);
        } catch (Exception e) {
            throw new SecurePreferencesException(e);
        }
    }

    /**
     * Base64 or padding errors from doFinal surface as SecurePreferencesException rather than a
     * null result.
     */
    private static String decryptString(String text, Cipher cipher) throws SecurePreferencesException {
        byte[] ciphertext = Base64.decode(text, Base64.NO_WRAP);
        byte[] cleartext = doCipher(cipher, ciphertext);

        try {
            return new String(cleartext, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SecurePreferencesException(e);
        }
    }

    public final String getValue(String key) throws SecurePreferencesException {
        String value;
        // The name is encrypted twice, for contains and for getString; both give the same string
        // because ECB is deterministic. A missing entry yields null.
        if(this.preferences.contains(this.encryptKey(key))) {
            String valueEnc = this.preferences.getString(this.encryptKey(key), (String)null);
            value = valueEnc != null?decryptString(valueEnc, this.decryptCipher):null;
        } else {
            value = null;
        }

        return value;
    }

    /**
     * Stores under the key exactly as given, so callers must pass an already encrypted name, as
     * putAll does.
     */
    public final void putEncrypted(SharedPreferences.Editor editor, String key, String value) throws SecurePreferencesException {
        editor.putString(key,encryptString(value, encryptCipher));
    }

    public final void putAll(@NonNull Map<String, String> map) throws SecurePreferencesException {
        if(map == null) {
            throw new NullPointerException("map");
        } else {
            SharedPreferences.Editor editor = this.preferences.edit();
            Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                this.putEncrypted(editor, this.encryptKey(entry.getKey()), entry.getValue());
            }

            // All entries go through one editor, and apply writes them to disk asynchronously in
            // one batch.
            editor.apply();
        }
    }

    public final String encryptKey(String key) throws SecurePreferencesException {
        // encrypted is only ever set to true, so names are always encrypted.
        return this.encrypted ? encryptString(key, this.ecbCipher) : key;
    }
}
