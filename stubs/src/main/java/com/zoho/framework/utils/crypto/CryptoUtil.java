// Stand-in for the framework's crypto entry (com.zoho.framework.utils.crypto.CryptoUtil): encrypts and
// decrypts through the EnDecrypt instance set on it, with the stand-in's own default crypt tag.
package com.zoho.framework.utils.crypto;

public class CryptoUtil {
    static final String DEFAULT_CRYPT_TAG = "servicedesk-stand-in-crypt-tag";
    private static EnDecrypt instance = new EnDecryptAES256Impl();

    public static void setEnDecryptInstance(EnDecrypt enDecrypt) {
        instance = enDecrypt;
    }

    public static String encrypt(String plainText) {
        return encrypt(plainText, DEFAULT_CRYPT_TAG);
    }

    public static String encrypt(String plainText, String cryptTag) {
        try {
            return instance.encrypt(plainText, cryptTag);
        } catch (Exception e) {
            throw new IllegalStateException("encryption failed", e);
        }
    }

    public static String decrypt(String cipherText) {
        return decrypt(cipherText, DEFAULT_CRYPT_TAG);
    }

    public static String decrypt(String cipherText, String cryptTag) {
        try {
            return instance.decrypt(cipherText, cryptTag);
        } catch (Exception e) {
            throw new IllegalStateException("decryption failed", e);
        }
    }

    /** Decrypts with the old crypt tag and encrypts again with the new one. */
    public static String getReEncryptedValue(String cipherText, String oldCryptTag, String newCryptTag) {
        return encrypt(decrypt(cipherText, oldCryptTag), newCryptTag);
    }
}
