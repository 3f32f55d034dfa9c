package com.calvodex.servicedesk.authentication.util;

import com.adventnet.persistence.PersistenceUtil;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {
	private static final Logger LOGGER = Logger.getLogger(AESUtil.class.getName());


	public static String generateSecret() {
		return generateSecret(32);
		
	}
	public static String generateSecret(int length){
		return PersistenceUtil.generateRandomValue(length);
	}
	
	public static byte[] encryptBytes(final byte[] data, String secret, String iv) {
		try {
			final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			final SecretKeySpec secretKeySpec = new SecretKeySpec(secret.getBytes(), "AES");
			final GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv.getBytes());
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, gcmParameterSpec);
			return cipher.doFinal(data);
		}catch(Exception ex) {
			LOGGER.severe("encryption failed with Message:"+ex.getMessage());
			throw new IllegalStateException("encryption failed", ex);
		}
	}
	
	public static String encrypt(String data, String secret, String iv) {
		try {
			byte encryptedData[] = encryptBytes(data.getBytes(StandardCharsets.UTF_8), secret, iv);
			data = Base64.getEncoder().encodeToString(encryptedData);
		}catch(Exception ex) {
			LOGGER.severe("encryption failed with Message:"+ex.getMessage());
			throw new IllegalStateException("encryption failed", ex);
		}
		return data;
	}
	/**
	 * 
	 * @param data Bytes to be decrypted
	 * @param secret AES secret
	 * @param iv same IV as that was used during encryption
	 * @return Returns the bytes after decryption of {@code data}. If there's any exception during decryption, 
	 * returns the same data. 
	 * @throws NoSuchPaddingException
	 * @throws NoSuchAlgorithmException
	 */
	public static byte[] decryptBytes(byte[] data, String secret, String iv) throws NoSuchPaddingException, NoSuchAlgorithmException {
		final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		final SecretKeySpec secretKeySpec = new SecretKeySpec(secret.getBytes(), "AES");
		final GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv.getBytes());
		try {
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, gcmParameterSpec);
			return cipher.doFinal(data);
		}catch(Exception e) {
			LOGGER.severe("decryption failed with Message:"+e.getMessage());
		}
		return data;
	}
	/**
	 * 
	 * @param data Base64 encoded {@code String} to be passed to decrypted.
	 * @param secret AES secret
	 * @param iv same IV as that was used during encryption
	 * @return {@code String} of the result after decryption.
	 * @throws NoSuchPaddingException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 */
	public static String decrypt(String data, String secret, String iv) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		try {
			byte decryptedData[] = decryptBytes(Base64.getDecoder().decode(data), secret, iv);
			data  = new String(decryptedData, StandardCharsets.UTF_8);
		}catch(Exception e) {
			LOGGER.severe("decryption failed with Message:"+e.getMessage());
		}
		return data;
	}

}
