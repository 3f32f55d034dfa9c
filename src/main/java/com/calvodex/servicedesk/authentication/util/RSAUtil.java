package com.calvodex.servicedesk.authentication.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Keeps one RSA key pair in static fields for this JVM. The pair is never stored, so text
 * encrypted before a restart cannot be decrypted afterwards.
 */
public class RSAUtil {

	private static final Logger LOGGER = Logger.getLogger(RSAUtil.class.getName());

	private static String publicKey = null;
	private static PrivateKey privateKey = null;

	static 	{
		try {
			// If key generation fails here, only a warning is logged. publicKey then stays null
			// and getPrivateKey() throws a NullPointerException.
			init();
		} catch(Exception ex) { 
			LOGGER.warning("couldn't initiaze RSA keypair. " +ex.getMessage()); }
	}


	/**
	 * create the keys
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws Exception
	 */
	public static void init() throws NoSuchAlgorithmException, Exception	{

		// Each call replaces both keys, so values encrypted under the previous public key no
		// longer decrypt.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair keyPair = kpg.generateKeyPair(); 
		byte[] pub = keyPair.getPublic().getEncoded();
		// The public key is exported as Base64 of its X.509 encoding, which is the form
		// getPublicKey(String) parses back.
		publicKey = Base64.getEncoder().encodeToString(pub);
		privateKey = keyPair.getPrivate();
	}


	/**
	 * return the publicKey
	 * @return
	 */
	public static String getPublicKey()	{
		return publicKey;
	}

	/**
	 * Get PublicKey from a Base64 string, will be used for encryption
	 * 
	 * @param base64PublicKey
	 * @return
	 */
	public static PublicKey getPublicKey(String base64PublicKey) {
		PublicKey publicKey = null;
		try {
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(base64PublicKey.getBytes()));
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			publicKey = keyFactory.generatePublic(keySpec);
			return publicKey;
		}
		catch (Exception e){
			LOGGER.severe("couldn't get PublicKey from the given string ");
			return publicKey;
		}
	}

	/**
	 * Get PrivateKey from a base64 String, will be used for the decryption.
	 * @param base64PrivateKey
	 * @return
	 */
	private static PrivateKey getPrivateKey(String base64PrivateKey){

		PrivateKey privateKey=null;
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64PrivateKey.getBytes()));
		KeyFactory keyFactory = null;
		try {
			keyFactory = KeyFactory.getInstance("RSA");
			privateKey = keyFactory.generatePrivate(keySpec);
		} catch(Exception e) {
			LOGGER.severe("couldn't get PrivateKey from the given string ");
		}
		return privateKey;
	}


	/**
	 * Get the privatekey as String
	 * valid if only init() is run atleast once.
	 * @return 
	 */
	public static String getPrivateKey(){
		// Returns Base64 of the PKCS#8 encoding, which the private getPrivateKey(String) parses
		// back.
		return java.util.Base64.getEncoder().encodeToString(privateKey.getEncoded());
	}


	public static  void saveKeyToFile(String fileName, BigInteger mod, BigInteger exp) throws IOException {

		try(ObjectOutputStream oout = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));) {
			oout.writeObject(mod);
			oout.writeObject(exp);
		} catch (Exception e)	{
			LOGGER.severe("Unable save Key to a file "+ e.getMessage() );
			throw new IOException("Unable save Key to a file", e);
		}

	}

	public static Key readKeyFromFile(String keyFileName) throws IOException {
		Key key=null;
		try(InputStream in = new FileInputStream(keyFileName);
				ObjectInputStream oin =new ObjectInputStream(new BufferedInputStream(in));) {

			BigInteger m = (BigInteger) oin.readObject();
			BigInteger e = (BigInteger) oin.readObject();
			KeyFactory fact = KeyFactory.getInstance("RSA");
			// The key type comes only from the file name: a name starting with "public" gives a
			// public key, and any other name gives a private key.
			if(new File(keyFileName).getName().startsWith("public")) {
				key=fact.generatePublic(new RSAPublicKeySpec(m, e));
			}
			else{
				key=fact.generatePrivate(new RSAPrivateKeySpec(m, e));
			}
		} catch (Exception e) {
			LOGGER.severe("Unable to read Key file "+ e.getMessage());
			throw new IOException("Unable to read Key file", e);
		}
		return key;
	}

	/**
	 * Return the encrypted form of the given data. Uses the instance publicKey and RSA to encrypt
	 * @param data
	 * @return
	 */
	public static String encrypt(String data)
	{
		try {
			// Uses this JVM's own public key, so only decrypt(String) in the same run can reverse
			// it.
			return encrypt(data, getPublicKey());
		}
		catch (Exception e){
			LOGGER.severe( "encryption failed with Message:"+e.getMessage());
			throw new IllegalArgumentException("encryption failed", e);
		}
	}

	/**
	 * return the encrypted form of data, Base64 encoded
	 * @param data
	 * @param publicKey
	 * @return
	 */
	public static String encrypt(String data, String publicKey)
	{
		try {
			// With a 2048-bit key and PKCS#1 padding, one block holds at most 245 bytes (256 minus
			// 11), so longer input fails in doFinal.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding"); 
			cipher.init(Cipher.ENCRYPT_MODE, getPublicKey(publicKey));
			return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes()));
		} catch (Exception ex){
			LOGGER.severe("encryption failed with Message:"+ex.getMessage());
			throw new IllegalArgumentException("encryption failed", ex);
		}
	}

	/**
	 * @param data
	 * @param privateKey
	 * @return
	 * @throws NoSuchPaddingException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 */
	public static String decrypt(byte[] data,String privateKey) throws NoSuchPaddingException,
	NoSuchAlgorithmException, InvalidKeyException,
	BadPaddingException, IllegalBlockSizeException 
	{

		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, getPrivateKey(privateKey));
		// Encryption and decryption both use the platform default charset, so they must run with
		// the same default.
		return new String(cipher.doFinal(data));
	}

	/**
	 * Decrypt the given data using base64 private key. 
	 * throws Exception if decryption fails
	 * @param data base64 encoded encrypted String
	 * @return
	 * @throws Exception
	 */
	public static String decrypt(String data) throws Exception
	{
		try	{
			// Expects the Base64 text produced by encrypt(String).
			return decrypt(Base64.getDecoder().decode(data.getBytes()), getPrivateKey());
		}
		catch (Exception e){
			LOGGER.severe( "decryption failed with Message:"+e.getMessage());
			throw new IllegalArgumentException("Could not decrypt the given value. ",e);
		}
	}
}
