package com.lannebex.vdc;

/**
 * Outcome of the RSA helpers in RSAKeyGenUtils and RSACipherUtils.
 */
public enum RSAErrorCode {
    OK,
    RSAInputError,
    PubKeyGenFailedFrombase64,
    privKeyGenFailedFrombase64,
    EncryptionFailed,
    DecryptionFailed,
    KeyGenFailed,
    InvalidKeySize
}
