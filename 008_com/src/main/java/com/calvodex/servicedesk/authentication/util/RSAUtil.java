/*
 * Generates one 2048-bit RSA key pair when the class loads and uses it to encrypt text with the
 * server's public key and decrypt it with the matching private key, passing ciphertext around as
 * Base64. The public key is handed out as a Base64 X.509 string. The private key stays a
 * PrivateKey object and is turned into Base64 PKCS#8 only when decrypt(String) needs it. Other
 * helpers rebuild keys from Base64 strings or from serialized modulus/exponent files. Several
 * methods log failures and return null or their input instead of throwing.
 */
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

public class RSAUtil {
    private static final Logger LOGGER = Logger.getLogger(RSAUtil.class.getName());
	
	/**
	 * Base64 of the X.509 encoding, so getPublicKey() can hand it out and encrypt(String) can
	 * parse it back through getPublicKey(String).
	 */
	private static String publicKey = null;
    private static PrivateKey privateKey = null;

	static {
        // Runs once when the class loads. A failure is only logged and leaves both keys null; then
        // getPrivateKey() throws and encrypt(String) returns null.
        try {
            // Generate publicKey/privateKey for the server
            init();
        } catch (Exception e) {
            LOGGER.warning("couldn't initiaze RSA keypair. "+e.getMessage());
        }
    }
    
    public static void init() throws NoSuchAlgorithmException, Exception
    {
    	  KeyPairGenerator kpg;
          // Create keypair.
          kpg = KeyPairGenerator.getInstance("RSA");
          // 2048 bits gives a 256-byte modulus; with PKCS#1 v1.5 padding one doFinal takes at most
          // 256 - 11 = 245 bytes of plaintext, so encrypt returns null for longer input.
          kpg.initialize(2048);

          KeyPair keyPair = kpg.generateKeyPair();
          byte[] pub = keyPair.getPublic().getEncoded();
          publicKey = Base64.getEncoder().encodeToString(pub);
          // Both fields are replaced together; calling init again later means text encrypted under
          // the old public key can no longer be decrypted here.
          privateKey = keyPair.getPrivate();
    }

    public static String getPublicKey() {
        return publicKey;
    }

    public static PublicKey getPublicKey(String base64PublicKey) {
        PublicKey publicKey = null;
        try {
            // Any failure, including a null or non-Base64 argument, is caught below and gives
            // null.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(base64PublicKey.getBytes()));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = keyFactory.generatePublic(keySpec);
            return publicKey;
        } catch (Exception e) {
        	LOGGER.severe("couldn't get PublicKey from the given string ");
        }
        return publicKey;
    }


    private static PrivateKey getPrivateKey(String base64PrivateKey) {
        PrivateKey privateKey = null;
        // Decoding sits outside the try, so a null or malformed Base64 argument throws to the
        // caller instead of producing null.
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64PrivateKey.getBytes()));
        KeyFactory keyFactory = null;
        try {
            keyFactory = KeyFactory.getInstance("RSA");
            privateKey = keyFactory.generatePrivate(keySpec);
        } catch (Exception e) {
        	LOGGER.severe("couldn't get PrivateKey from the given string ");
        }
        return privateKey;
    }

    public static String getPrivateKey() {
        // Throws NullPointerException when init failed at class load, because privateKey is then
        // null.
        return Base64.getEncoder().encodeToString(privateKey.getEncoded());
    }

    /**
     * Writes the modulus before the exponent, the order readKeyFromFile reads them in. Errors,
     * including failure to open the file, are logged and rethrown.
     */
    public static void saveKeyToFile(String fileName, BigInteger modulus, BigInteger exponent) throws IOException {
    	try (ObjectOutputStream ObjOutputStream = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));) {
            ObjOutputStream.writeObject(modulus);
            ObjOutputStream.writeObject(exponent);
        } catch (Exception e) {
        	LOGGER.severe("Unable save Key to a file "+e.getMessage());
        	throw e;
        }
    }

    public static  Key readKeyFromFile(String keyFileName) throws IOException {
    	Key key = null;
		try (InputStream inputStream = new FileInputStream(keyFileName);
				ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(inputStream))) {

			BigInteger modulus = (BigInteger) ois.readObject();
			BigInteger exponent = (BigInteger) ois.readObject();

			KeyFactory keyFactory = KeyFactory.getInstance("RSA");

			// Picks the key type from the file's own name, without its directory: only names starting with
			// "public" give a public key, all others a private key. Any failure returns null.
			if (new File(keyFileName).getName().startsWith("public")) {
				key = keyFactory.generatePublic(new RSAPublicKeySpec(modulus, exponent));
			} else {
				key = keyFactory.generatePrivate(new RSAPrivateKeySpec(modulus, exponent));
			}
		} catch (Exception e) {
			LOGGER.severe("Unable to read Key file "+e.getMessage());
		}
		return key;
    }
    
    public static String encrypt(String data){
    	 try {
			// Encrypts with the server's own public key; the two-argument overload catches its own
			// errors and returns null, including when that key is null.
			return encrypt(data, getPublicKey());
		} catch (Exception e) {
			LOGGER.severe("encryption failed with Message:"+e.getMessage());
		}
		return data;
	
    }

	/**
	 * On any failure returns null. String bytes use the platform default charset,
	 * as decrypt does when rebuilding the text.
	 */
	public static String encrypt(String data, String publicKey) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, getPublicKey(publicKey));
			// 2048-bit RSA always yields 256 ciphertext bytes, which Base64 turns into 344
			// characters.
			return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes()));

		} catch (Exception ex) {
			LOGGER.severe("encryption failed with Message:"+ex.getMessage());
		}
		return null;
	}

    public static String decrypt(byte[] data, String privateKey) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // If getPrivateKey(String) logged a failure and returned null, cipher.init gets a null key
        // and throws.
        cipher.init(Cipher.DECRYPT_MODE, getPrivateKey(privateKey));
        return new String(cipher.doFinal(data));
    }
    
	public static String decrypt(String data) {
		try {
			// Round-trips the private key through Base64 to reuse the string-based decrypt; on any
			// failure, such as a null private key or bad Base64 input, the input string comes back
			// unchanged.
			return decrypt(Base64.getDecoder().decode(data.getBytes()), getPrivateKey());
		} catch (Exception e) {
			LOGGER.severe("decryption failed with Message:"+e.getMessage());
		}
		return data;
	}

}
