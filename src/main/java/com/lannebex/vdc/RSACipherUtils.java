/*
 * Wraps RSA with PKCS#1 v1.5 padding for strings: keys arrive as Base64 text and RSAKeyGenUtils
 * turns them into key objects, and ciphertext travels as Base64 text. Each method reports its
 * outcome as an RSAErrorCode and writes its result into a StringBuilder supplied by the caller.
 * The builder is emptied and refilled only after the cipher call succeeds, so on an error code it
 * keeps its earlier content.
 */
package com.lannebex.vdc;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

public class RSACipherUtils {

    /**
     * Cipher transformation - indicates which encryption type used
     */
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    public static final RSAErrorCode encryptWithPublicKey(String dataToEncrypt, String base64Key, StringBuilder encryptedData) {
        if ((null == dataToEncrypt) || (null == base64Key) || (null == encryptedData)) {
            return RSAErrorCode.RSAInputError;
        }

        try {
            PublicKey pubKey = RSAKeyGenUtils.Base64PubKeyToPubKeyObj(base64Key);
            if (null == pubKey) {
                return RSAErrorCode.PubKeyGenFailedFrombase64;
            }

            // Plaintext is UTF-8 encoded first; PKCS#1 v1.5 limits it to the key size in bytes
            // minus 11, so with a 2048-bit key anything over 245 bytes makes doFinal throw and the
            // method returns EncryptionFailed.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);

            // encrypt the value using the public key
            byte[] encrypted = cipher.doFinal(dataToEncrypt.getBytes(StandardCharsets.UTF_8));
            // Base64.DEFAULT inserts line breaks into long output and ends with a newline; the
            // decrypt methods decode with the same flag.
            String encoded = Base64.encodeToString(encrypted, Base64.DEFAULT);
            encryptedData.delete(0, encryptedData.length());
            encryptedData.append(encoded);
        } catch (Exception ex) {
            ex.printStackTrace();
            return RSAErrorCode.EncryptionFailed;
        }
        return RSAErrorCode.OK;
    }

    public static final RSAErrorCode encryptWithPrivateKey(String dataToEncrypt, String Base64Key, StringBuilder encryptedData) {
        if ((null == dataToEncrypt) || (null == Base64Key) || (null == encryptedData)) {
            return RSAErrorCode.RSAInputError;
        }


        // Key conversion runs before the try block here, so an exception thrown inside
        // Base64PrivKeyToPrivKeyObj reaches the caller instead of becoming EncryptionFailed; only
        // a null result maps to privKeyGenFailedFrombase64.
        PrivateKey privKey = RSAKeyGenUtils.Base64PrivKeyToPrivKeyObj(Base64Key);

        if (null == privKey) {
            return RSAErrorCode.privKeyGenFailedFrombase64;
        }

        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Data encrypted with the private key is decrypted with the matching public key, which
            // is what decryptWithPubKey does.
            cipher.init(Cipher.ENCRYPT_MODE, privKey);
            // encrypt the value using the private key
            byte[] encrypted = cipher.doFinal(dataToEncrypt.getBytes(StandardCharsets.UTF_8));
            String encoded = Base64.encodeToString(encrypted, Base64.DEFAULT);
            encryptedData.delete(0, encryptedData.length());
            encryptedData.append(encoded);
        } catch (Exception ex) {
            ex.printStackTrace();
            return RSAErrorCode.EncryptionFailed;
        }
        return RSAErrorCode.OK;
    }

    public static final RSAErrorCode decryptWithPrivateKey(String dataToDecrypt, String Base64Key, StringBuilder decryptedData) {
        if ((null == dataToDecrypt) || (null == Base64Key) || (null == decryptedData)) {
            return RSAErrorCode.RSAInputError;
        }

        try {

            PrivateKey privKey = RSAKeyGenUtils.Base64PrivKeyToPrivKeyObj(Base64Key);

            if (null == privKey) {
                // Both decrypt methods report a failed key conversion as KeyGenFailed, while the
                // encrypt methods each use their own code.
                return RSAErrorCode.KeyGenFailed;
            }

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, privKey);
            // decrypt the value using the private key
            byte[] decrypted = cipher.doFinal(Base64.decode(dataToDecrypt, Base64.DEFAULT));
            // The bytes become text through the platform default charset, UTF-8 on Android, which
            // matches the UTF-8 encoding used when encrypting.
            String s = new String(decrypted);
            decryptedData.delete(0, decryptedData.length());
            decryptedData.append(s);
        } catch (Exception ex) {
            ex.printStackTrace();
            return RSAErrorCode.DecryptionFailed;
        }
        return RSAErrorCode.OK;
    }

    public static final RSAErrorCode decryptWithPubKey(String dataToDecrypt, String Base64Key, StringBuilder decryptedData) {
        if ((null == dataToDecrypt) || (null == Base64Key) || (null == decryptedData)) {
            return RSAErrorCode.RSAInputError;
        }

        try {
            PublicKey pubKey = RSAKeyGenUtils.Base64PubKeyToPubKeyObj(Base64Key);
            if (null == pubKey) {
                return RSAErrorCode.KeyGenFailed;
            }

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, pubKey);

            byte[] decrypted = cipher.doFinal(Base64.decode(dataToDecrypt, Base64.DEFAULT));
            String s = new String(decrypted);
            decryptedData.delete(0, decryptedData.length());
            decryptedData.append(s);

        } catch (Exception ex) {
            ex.printStackTrace();
            return RSAErrorCode.DecryptionFailed;
        }
        return RSAErrorCode.OK;
    }
}
