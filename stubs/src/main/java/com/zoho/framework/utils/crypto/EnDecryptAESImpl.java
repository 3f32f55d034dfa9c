// Stand-in for the framework's password-based AES cipher (com.zoho.framework.utils.crypto.EnDecryptAESImpl):
// the JDK's PBKDF2 (the given iterations and key length, a random salt) over the stand-in's crypt tag, and
// AES/GCM; the output is hex of salt, IV and cipher text.
package com.zoho.framework.utils.crypto;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class EnDecryptAESImpl {
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();
    private final int iterations;
    private final int keyLength;

    protected EnDecryptAESImpl(int iterations, int keyLength) {
        this.iterations = iterations;
        this.keyLength = keyLength;
    }

    public String encrypt(String plainText) {
        try {
            return encryptText(plainText);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String decrypt(String cipherText) {
        try {
            return decryptText(cipherText);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String encryptText(String plainText) throws java.security.GeneralSecurityException {
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(salt), new GCMParameterSpec(128, iv));
        byte[] body = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[SALT_LENGTH + IV_LENGTH + body.length];
        System.arraycopy(salt, 0, all, 0, SALT_LENGTH);
        System.arraycopy(iv, 0, all, SALT_LENGTH, IV_LENGTH);
        System.arraycopy(body, 0, all, SALT_LENGTH + IV_LENGTH, body.length);
        return HexFormat.of().formatHex(all);
    }

    private String decryptText(String cipherText) throws java.security.GeneralSecurityException {
        byte[] all = HexFormat.of().parseHex(cipherText);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(Arrays.copyOf(all, SALT_LENGTH)),
                new GCMParameterSpec(128, all, SALT_LENGTH, IV_LENGTH));
        int offset = SALT_LENGTH + IV_LENGTH;
        return new String(cipher.doFinal(all, offset, all.length - offset), StandardCharsets.UTF_8);
    }

    private SecretKeySpec key(byte[] salt) throws java.security.GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(CryptoUtil.DEFAULT_CRYPT_TAG.toCharArray(), salt, iterations, keyLength);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}
