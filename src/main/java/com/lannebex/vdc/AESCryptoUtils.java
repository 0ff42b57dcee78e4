/*
 * Encrypts values with AES in CBC mode with PKCS7 padding and returns Base64 text, decrypts such
 * text back, and offers static hex and digest helpers. The constructor builds one encrypting and
 * one decrypting cipher from the same key and IV, and every later encode or decode call reuses
 * them. The int and String overloads turn their input into platform-default-charset bytes and pass
 * them to the byte-array versions. After construction, failures are logged and returned as null
 * rather than thrown.
 */
package com.lannebex.vdc;

import android.util.Base64;
import android.util.Log;

import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCryptoUtils {

    private static final String TAG = AESCryptoUtils.class.getSimpleName();
    private static String TRANSFORMATION = "AES/CBC/PKCS7Padding";

    private static String ALGORITHM = "AES";

    private Cipher encrypter;
    private Cipher decrypter;

    /**
     * The key must be 16, 24 or 32 bytes and the IV 16 bytes, or cipher init fails and a bare
     * Exception without cause is thrown.
     */
    public AESCryptoUtils(byte[] aesKey, byte[] iv) throws Exception {

        AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
        final Key key = new SecretKeySpec(aesKey, ALGORITHM);

        try {
            encrypter = Cipher.getInstance(TRANSFORMATION);
            encrypter.init(Cipher.ENCRYPT_MODE, key, paramSpec);
        } catch (Exception e) {
            Log.e("", "Error encrypter init" + e);
            throw new Exception();
        }
        try {
            decrypter = Cipher.getInstance(TRANSFORMATION);
            decrypter.init(Cipher.DECRYPT_MODE, key, paramSpec);
        } catch (Exception e) {
            Log.e(TAG, "Error decrypter init" + e);
            throw new Exception();
        }
    }

    public String encode(int seconds) {
        return encode(String.valueOf(seconds).getBytes());
    }

    public String encode(String secretKey) {
        return encode(secretKey.getBytes());
    }

    public String encode(byte[] secretKey) {

        if (secretKey == null) return null;
        try {
            // doFinal resets the cipher to its initialised state, so each call starts again from
            // the same IV. Example: a 16-byte input pads to 32 bytes, which is 44 Base64
            // characters plus a trailing newline.
            String encryptedValue = new String(Base64.encode(encrypter.doFinal(secretKey), Base64.DEFAULT), "UTF-8");

            // Base64.DEFAULT wraps lines every 76 characters, so this removes interior line breaks
            // as well as the final one.
            if (encryptedValue.endsWith("\n")) {
                encryptedValue = encryptedValue.replace("\n","");
            }
            return encryptedValue;
        } catch (Exception e) {
            Log.e(TAG, "Error encode string" + e);
        }
        return null;
    }

    public String decode(String secretKey) {
        return decode(secretKey.getBytes());
    }

    public String decode(byte[] secretKey) {
        try {
            // A wrong key or IV, or corrupted text, usually fails the padding check in doFinal and
            // yields null.
            return new String(decrypter.doFinal(Base64.decode(secretKey, Base64.DEFAULT)), "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "Error decode string" + e);
        }
        return null;
    }

    /**
     * Each pair of characters becomes one byte, high nibble first: "0aFF" gives {0x0A, (byte)
     * 0xFF}. An odd-length string throws StringIndexOutOfBoundsException on its last pair.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Null or empty input returns "" without hashing; otherwise the result is 32 hex characters.
     */
    public static String md5Hash(String value) throws NoSuchAlgorithmException {

        if (value == null || value.length() == 0)
            return "";
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] bytes = value.getBytes();
        md.update(bytes);
        return bytesToHex(md.digest()).toUpperCase();
    }

    /**
     * Null or empty input returns ""; otherwise the result is 64 hex characters.
     */
    public static String sha256Hash(String value) throws NoSuchAlgorithmException {

        if (value == null || value.length() == 0)
            return "";
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = value.getBytes();
        digest.update(bytes);
        return bytesToHex(digest.digest()).toUpperCase();
    }

    public static String bytesToHex(byte[] bytes) {

        if (bytes == null || bytes.length == 0)
            return "";
        final char[] hexArray = "0123456789ABCDEF".toCharArray();

        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking makes the byte unsigned, so (byte) -1 becomes 255 and prints as "FF" instead
            // of indexing the table with a negative number.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Fixed 16- and 32-character strings; as bytes they match the 16-byte IV and 32-byte key the
     * constructor accepts.
     */
    public static String getIV() {
        return "acegikmoqsuwy024";
    }
    public static String getKey() {
        return "abcdefghijklmnopqrstuvwxyz012345";
    }

}
