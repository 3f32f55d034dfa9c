/*
 * Keeps one RSA key pair for the process and shares it through an external cache, so any process
 * reading that cache uses the same keys. It encrypts text to Base64 with RSA-OAEP (SHA-256) and
 * decrypts it back. The static block runs init when the class loads. The public key is stored as
 * Base64 X.509 text and the private key as a PrivateKey object. The key-less encrypt and decrypt
 * overloads read the keys from the cache on each call, so a pair replaced there takes effect
 * without reloading the class.
 */
package com.calvodex.servicedesk.authentication.util;

import com.calvodex.externalcache.ExternalCacheRepositoryImpl;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public class RSAUtil {
	private static final Logger LOGGER = Logger.getLogger(RSAUtil.class.getName());
	private static  String publicKey = null;
	private static PrivateKey privateKey = null;
	private static final String RSAUTIL_PUBLIC_KEY = "RSAUTIL_PUBLIC_KEY";
	private static final String RSAUTIL_PRIVATE_KEY = "RSAUTIL_PRIVATE_KEY";
	static {
		try {
			init();
		} catch (Exception e) {
			LOGGER.warning("couldn't initiaze RSA keypair. "+e.getMessage());
		}
	}

	/**
	 * Always generates a fresh 2048-bit pair, but stores it only when the cache lacks the public
	 * or the private key; otherwise the cached private key is kept and the new pair is dropped. If
	 * only one of the two keys is cached, both are overwritten, so the cached public and private
	 * keys match again.
	 */
	public static void init() throws NoSuchAlgorithmException, Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		// With 2048-bit keys and OAEP over SHA-256, one encrypt call takes at most 256 - 2*32 - 2
		// = 190 bytes of plaintext; longer input fails in doFinal.
		kpg.initialize(2048);
		KeyPair keyPair = kpg.generateKeyPair();
		byte pub[] = keyPair.getPublic().getEncoded();

		String pub_key = getPublicKey();
		PrivateKey private_key = (PrivateKey) ExternalCacheRepositoryImpl.getInstance().getFromCache(RSAUTIL_PRIVATE_KEY);
		if(pub_key == null || private_key == null) {
			publicKey = Base64.getEncoder().encodeToString(pub);
			ExternalCacheRepositoryImpl.getInstance().addToCache(RSAUTIL_PUBLIC_KEY, publicKey);
			privateKey = keyPair.getPrivate();
			ExternalCacheRepositoryImpl.getInstance().addToCache(RSAUTIL_PRIVATE_KEY, privateKey);
		}
		else {
			privateKey = private_key;
		}
	}
	/**
	 * Prefers the cached Base64 public key and refreshes the static field from it. If the cache
	 * has none, it returns the last known value, which may be null.
	 */
	public static String getPublicKey() {
		String pub_key = (String) ExternalCacheRepositoryImpl.getInstance().getFromCache(RSAUTIL_PUBLIC_KEY);
		if(pub_key != null) {
			publicKey = pub_key;
		}
		return publicKey;
	}
	public static PublicKey getPublicKey(String base64PublicKey) throws Exception {

		try {
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(base64PublicKey.getBytes()));
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePublic(keySpec);
		}catch(Exception e) {
			LOGGER.severe("couldn't get PublicKey from the given string ");
			throw e;
		}

	}
	/**
	 * Returns null instead of throwing when the text is not a valid PKCS#8 RSA key. The Base64
	 * decode itself happens outside the try block, so malformed Base64 still throws.
	 */
	private static PrivateKey getPrivateKey(String base64PrivateKey){
		PrivateKey privateKey = null;
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64PrivateKey.getBytes()));
		KeyFactory keyFactory = null;
		try {
			keyFactory = KeyFactory.getInstance("RSA");
			privateKey = keyFactory.generatePrivate(keySpec);
		}catch(Exception e) {
			LOGGER.severe("couldn't get PrivateKey from the given string ");

		}
		return privateKey;
	}
	/**
	 * Returns the private key as Base64 PKCS#8 text, preferring the cached key. decrypt(String)
	 * parses this text back into a key.
	 */
	public static String getPrivateKey() {
		PrivateKey private_key = (PrivateKey) ExternalCacheRepositoryImpl.getInstance().getFromCache(RSAUTIL_PRIVATE_KEY);
		if(private_key != null) {
			privateKey = private_key;
		}
		return Base64.getEncoder().encodeToString(privateKey.getEncoded());
	}
	public static String encrypt(String data) throws Exception {
		return encrypt(data,getPublicKey());
	}
	
	public static byte[] encrypt(final byte[] data,String publicKey) throws Exception {
		try {
			// The explicit SHA-256/MGF1-SHA-256 parameters override the cipher's default OAEP
			// digest. decrypt sets the same parameters, and the two must stay identical.
			final Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
			OAEPParameterSpec oaepParams = new OAEPParameterSpec("SHA-256", "MGF1",
					new MGF1ParameterSpec("SHA-256"),
					PSource.PSpecified.DEFAULT);
			cipher.init(Cipher.ENCRYPT_MODE, getPublicKey(publicKey), oaepParams);
			return cipher.doFinal(data);
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "encryption failed with Message: " + ex.getMessage(), ex);
			throw new Exception("Exception Occurred during Encryption",ex);
		}
	}
	
	public static String encrypt(String data,String publicKey) throws Exception {
			try {
				byte encryptedData[] = encrypt(data.getBytes(StandardCharsets.UTF_8), publicKey);
				return Base64.getEncoder().encodeToString(encryptedData);
			}catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "encryption failed with Message: " + ex.getMessage(), ex);
			throw new Exception("Exception Occurred during Encryption",ex);
			}
		
	}
	
	public static String decrypt(byte[] data,String privateKey) throws NoSuchPaddingException,
	NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		final Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
		OAEPParameterSpec oaepParams = new OAEPParameterSpec("SHA-256", "MGF1",
				new MGF1ParameterSpec("SHA-256"),
				PSource.PSpecified.DEFAULT);
		try {
			// A null key from getPrivateKey(String) makes init fail here. That failure is rethrown
			// as InvalidKeyException.
			cipher.init(Cipher.DECRYPT_MODE, getPrivateKey(privateKey), oaepParams);
		}catch(Exception e) {
			LOGGER.severe("decryption failed with Message:"+e.getMessage());
			throw new InvalidKeyException(e.getMessage(), e);
		}
		return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
	}
	/**
	 * Expects Base64 ciphertext produced by encrypt(String). Every failure, including bad Base64,
	 * is wrapped in IllegalArgumentException.
	 */
	public static String decrypt(String data) throws Exception {
		try {
			return decrypt(Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8)),getPrivateKey());
		}catch(Exception e) {
			LOGGER.severe("decryption failed with Message:"+e.getMessage());
			throw new IllegalArgumentException("Could not decrypt the given value. ", e);
		}
	}
}
