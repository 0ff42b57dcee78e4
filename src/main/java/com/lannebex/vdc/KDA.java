/*
 * Derives a 16-byte key from a string by chaining AES over its zero-padded 16-byte blocks. A
 * running value starts at the IV table. Each block keys an AESCryptoUtils instance that encrypts
 * the running value XORed with mShift. XORing that output back into the running value gives the
 * next value, and the value after the last block is returned.
 */
package com.lannebex.vdc;

import android.util.Log;

import java.lang.reflect.Array;
import java.util.Arrays;

public class KDA {
    private static final String TAG = "KDA";
    private static final int block_len = 16;
    private static final int key_len = 16;
    private static final byte[] IV = {-5, 109, 31, 85, 24, -48, 95, 32, 44, -116, 24, 19, 0, -36, 16, -50};
    private static final byte[] mShift = {53, -14, -91, 104, 13, 102, -38, 91, -21, -44, 119, 117, -104, -60, -47, 108};
    private static final byte[] AESIV = {-64, -21, -16, -31, -57, -57, -103, -55, -36, -127, 121, 118, 90, 60, 83, 21};

    /**
     * Returns null for a null or empty string, or when AESCryptoUtils cannot be built for a block.
     */
    static byte[] DeriveKey(String inputKeyString) {
        byte[] input_key;
        AESCryptoUtils aescrypt = null;
        if (inputKeyString == null || inputKeyString.isEmpty()) {
            Log.d(TAG, "DeriveKey input string is null or empty.");
            return null;
        }
        if (inputKeyString.length() % 16 != 0) {
            // Rounds up to the next multiple of 16: a 20-char string gives 36 - 4 = 32 bytes, and
            // Arrays.copyOf fills the tail with zeros.
            int paddedLen = (inputKeyString.length() + 16) - (inputKeyString.length() % 16);
            input_key = Arrays.copyOf(inputKeyString.getBytes(), paddedLen);
        } else {
            input_key = inputKeyString.getBytes();
        }
        int num_blocks = input_key.length / 16;
        // Row 0 holds the starting value and row i the value after block i.
        byte[][] K = (byte[][]) Array.newInstance(byte.class, new int[]{num_blocks + 1, 16});
        byte[] tmpBlock = new byte[16];
        byte[] tmpK = new byte[16];
        K[0] = IV;

        for (int i = 1; i < num_blocks + 1; i++) {
            System.arraycopy(input_key, (i - 1) * 16, K[i], 0, 16);
            for (int j = 0; j < 16; j++) {
                tmpBlock[j] = (byte) (K[i - 1][j] ^ mShift[j]);
            }

            try {
                aescrypt = new AESCryptoUtils(K[i], AESIV);
            } catch (Exception e) {
                Log.d(TAG, "Error constructing AESCryptoUtils");
                return null;
            }
            byte[] decBlock = aescrypt.encode(tmpBlock).getBytes();
            for (int j2 = 0; j2 < 16; j2++) {
                tmpK[j2] = (byte) (K[i - 1][j2] ^ decBlock[j2]);
            }
            // Fresh arrays are made each round because K[i] now holds the tmpK reference. Clearing
            // K[i-1] drops the previous value; for i = 1 it only replaces the reference to IV, not
            // the IV array itself.
            K[i] = tmpK;
            tmpBlock = new byte[16];
            tmpK = new byte[16];
            K[i - 1] = new byte[16];
        }
        return K[num_blocks];
    }
}
