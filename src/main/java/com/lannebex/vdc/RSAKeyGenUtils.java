/*
 * Generates RSA key pairs and moves keys between their Java object form and Base64 text.
 * KeyGenration makes the raw KeyPair. KeyGeneration and KeyPairObjToBase64 write the Base64 of the
 * public key's X.509 encoding and the private key's PKCS#8 encoding into caller-supplied
 * StringBuilders. The two Base64...ToObj methods parse that same text back with the matching key
 * specs. Caught failures are reported as null or an RSAErrorCode rather than passed on to the
 * caller.
 */
package com.lannebex.vdc;

import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class RSAKeyGenUtils
{
    private final static String TAG = RSAKeyGenUtils.class.getSimpleName();
    private final static String ALGORITHM = "RSA";

    /**
     * Both usable constants carry 2048 bits; INVALID carries 0 and is filtered out in KeyGenration
     * before any generator sees it.
     */
    public enum KeySize {
        INVALID(0),
        OneK(2048), TwoK(2048);
        private int mKeySize;

        KeySize(int aKeySize) {
            mKeySize = aKeySize;
        }

        private int getValue() {
            return mKeySize;
        }
    }

    /**
     * Package-private and empty: every method is static, so no instance is needed.
     */
    RSAKeyGenUtils()
    {
    }

    //Generate Random PublicKey and Private Key
    public static final KeyPair KeyGenration (KeySize aKeySize){
        // Stays null for INVALID, a null size, or any provider exception, and callers detect
        // failure by that null.
        KeyPair keyObject = null;
        try {
            if (aKeySize == KeySize.OneK || aKeySize == KeySize.TwoK){
                KeyPairGenerator generator = KeyPairGenerator
                        .getInstance(ALGORITHM);
                // The value is the modulus length in bits, so OneK and TwoK both yield 2048-bit
                // keys.
                generator.initialize(aKeySize.getValue());
                keyObject = generator.generateKeyPair();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keyObject;
    }


    //key Generation method
    public static final RSAErrorCode KeyGeneration (KeySize aKeySize, StringBuilder publicKey, StringBuilder privKey)
    {
        // Both builders are output parameters, and they are checked before generating so a null
        // target never costs a key generation.
        if(privKey == null || publicKey == null)
        {
            return RSAErrorCode.RSAInputError;
        }

        KeyPair keyPair = KeyGenration(aKeySize);
        if( keyPair == null)
        {
            // A null pair means either an unsupported size or an exception swallowed inside
            // KeyGenration; both report InvalidKeySize.
            return RSAErrorCode.InvalidKeySize;
        }
        try
        {
            // Base64.DEFAULT inserts line breaks; the decode methods below use the same flag, so
            // this text round-trips through them.
            String base64PubKey = new String(Base64.encode(
                    keyPair.getPublic().getEncoded(),
                    Base64.DEFAULT));

            String base64PrivKey = new String(Base64.encode(
                    keyPair.getPrivate().getEncoded(),
                    Base64.DEFAULT));

            // Existing builder contents are replaced, not appended to; if encoding throws first,
            // the builders are left untouched.
            publicKey.delete(0, publicKey.length());
            publicKey.append(base64PubKey);

            privKey.delete(0, privKey.length());
            privKey.append(base64PrivKey);

            return RSAErrorCode.OK;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return RSAErrorCode.KeyGenFailed;
    }

    public static RSAErrorCode KeyPairObjToBase64 (KeyPair keyPar, StringBuilder publicKey, StringBuilder privKey)
    {
        // Unlike KeyGeneration, null arguments here report KeyGenFailed rather than RSAInputError.
        if(keyPar != null && privKey != null && publicKey != null)
        {
            try {
                String base64PubKey = new String(Base64.encode(
                        keyPar.getPublic().getEncoded(),
                        Base64.DEFAULT));

                String base64PrivKey = new String(Base64.encode(
                        keyPar.getPrivate().getEncoded(),
                        Base64.DEFAULT));

                publicKey.delete(0, publicKey.length());
                publicKey.append(base64PubKey);

                privKey.delete(0, privKey.length());
                privKey.append(base64PrivKey);
                return RSAErrorCode.OK;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return RSAErrorCode.KeyGenFailed;
    }

    public static final PublicKey Base64PubKeyToPubKeyObj (String base64PubKey)
    {
        if(base64PubKey == null)
        {
            return null;
        }
        try {

            // Expects the Base64 of an X.509 SubjectPublicKeyInfo, as produced from
            // getPublic().getEncoded() above; malformed Base64 or a non-RSA key lands in the catch
            // and yields null.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(
                    Base64.decode(base64PubKey.getBytes("utf-8"),
                            Base64.DEFAULT));
            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
            PublicKey publicKeyObj = keyFactory.generatePublic(keySpec);
            return publicKeyObj;

        } catch (Exception e) {
            Log.e(TAG, "Error encode string" + e);
        }
        return null;
    }

    public static final PrivateKey Base64PrivKeyToPrivKeyObj (String base64PrivKey)
    {
        if(base64PrivKey == null)
        {
            return null;
        }
        try {

            // Expects PKCS#8 bytes, matching getPrivate().getEncoded(); any decode or spec failure
            // is logged and returns null.
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(
                    Base64.decode(base64PrivKey.getBytes("utf-8"),
                            Base64.DEFAULT));
            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
            PrivateKey PrivateKeyObj = keyFactory.generatePrivate(keySpec);
            return PrivateKeyObj;

        } catch (Exception e) {
            Log.e(TAG, "Error encode string" + e);
        }
        return null;
    }


}
