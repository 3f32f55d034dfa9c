package com.calvodex.servicedesk.ssl.framework.server.certificate;

import com.calvodex.servicedesk.ssl.framework.server.exception.SyMException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jcajce.provider.asymmetric.util.ExtendedInvalidKeySpecException;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.json.JSONObject;

/**
 * Reading and checking certificates and keys for the SSL certificate import: X.509 files (PEM or
 * DER), PEM private keys, the root of a chain, the JDK's trusted roots, and the PEM files a
 * keystore's entry is written out as.
 */
public class CertificateUtils {

	private static final Logger LOGGER = Logger.getLogger(CertificateUtils.class.getName());

	/** The certificate of the file, which must be valid now. */
	public static X509Certificate loadX509CertificateFromFile(File file) throws IOException, CertificateException {
		X509Certificate certificate = loadX509CertificateFromFileWithoutValidation(file);
		certificate.checkValidity();
		return certificate;
	}

	public static X509Certificate loadX509CertificateFromFileWithoutValidation(File file) throws IOException, CertificateException {
		try (InputStream in = new FileInputStream(file)) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	/**
	 * The private key of a PEM file (PKCS#1 or PKCS#8). An encrypted key can not be read and
	 * throws ExtendedInvalidKeySpecException.
	 */
	public static PrivateKey loadPrivateKeyFromFile(File file) throws IOException, java.security.spec.InvalidKeySpecException {
		try (PEMParser parser = new PEMParser(new FileReader(file))) {
			Object object = parser.readObject();
			JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
			if (object instanceof PEMKeyPair) {
				return converter.getKeyPair((PEMKeyPair) object).getPrivate();
			}
			if (object instanceof PrivateKeyInfo) {
				return converter.getPrivateKey((PrivateKeyInfo) object);
			}
			if (object instanceof PEMEncryptedKeyPair || object instanceof PKCS8EncryptedPrivateKeyInfo) {
				throw new ExtendedInvalidKeySpecException("The key file is encrypted", null);
			}
			throw new IOException("No private key in " + file);
		}
	}

	/** Whether the key is the certificate's: data it signs verifies with the certificate's key. */
	public static Boolean isValidCertificateAndPrivateKey(X509Certificate certificate, PrivateKey privateKey) throws Exception {
		String algorithm = "EC".equals(privateKey.getAlgorithm()) ? "SHA256withECDSA" : "SHA256with" + privateKey.getAlgorithm();
		byte[] data = new byte[64];
		new SecureRandom().nextBytes(data);
		Signature signer = Signature.getInstance(algorithm);
		signer.initSign(privateKey);
		signer.update(data);
		byte[] signature = signer.sign();
		Signature verifier = Signature.getInstance(algorithm);
		verifier.initVerify(certificate.getPublicKey());
		verifier.update(data);
		return verifier.verify(signature);
	}

	/** Whether the certificate is issued by itself and signed with its own key. */
	public static boolean isCertificateSelfSigned(X509Certificate certificate) {
		if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
			return false;
		}
		return isSignedBy(certificate, certificate.getPublicKey());
	}

	/** The self-signed certificate among the given ones, or null. */
	public static Certificate getRootCACertificateFromCertificates(Certificate[] certificates) {
		if (certificates == null) {
			return null;
		}
		for (Certificate certificate : certificates) {
			if (certificate instanceof X509Certificate && isCertificateSelfSigned((X509Certificate) certificate)) {
				return certificate;
			}
		}
		return null;
	}

	/**
	 * The root among the JDK's trusted certificates (cacerts) that issued the last of the given
	 * certificates, or null.
	 */
	public static Certificate getMatchingRootCertFromCACertsFile(List<Certificate> certificates) {
		if (certificates == null || certificates.isEmpty()) {
			return null;
		}
		X509Certificate last = (X509Certificate) certificates.get(certificates.size() - 1);
		File cacerts = new File(System.getProperty("java.home"), "lib" + File.separator + "security" + File.separator + "cacerts");
		try (InputStream in = new FileInputStream(cacerts)) {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(in, null);
			Enumeration<String> aliases = trustStore.aliases();
			while (aliases.hasMoreElements()) {
				Certificate trusted = trustStore.getCertificate(aliases.nextElement());
				if (trusted instanceof X509Certificate
						&& ((X509Certificate) trusted).getSubjectX500Principal().equals(last.getIssuerX500Principal())
						&& isSignedBy(last, trusted.getPublicKey())) {
					return trusted;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The trusted certificates could not be read", e);
		}
		return null;
	}

	/**
	 * Writes the key entry of the keystore (the alias given, else the first key entry) as PEM
	 * files in the folder: domain.crt (its certificate chain) and domain.key. Gives
	 * {"domain_crt": {"crtFile": ..., "keyFile": ...}}.
	 */
	public static JSONObject generatePEMFiles(String keystorePath, String password, File folder, String alias) throws Exception {
		String lower = keystorePath.toLowerCase();
		KeyStore keyStore = KeyStore.getInstance(lower.endsWith(".pfx") || lower.endsWith(".p12") ? "PKCS12" : "JKS");
		try (InputStream in = new FileInputStream(keystorePath)) {
			keyStore.load(in, password.toCharArray());
		}
		if (alias == null) {
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements() && alias == null) {
				String candidate = aliases.nextElement();
				if (keyStore.isKeyEntry(candidate)) {
					alias = candidate;
				}
			}
		}
		if (alias == null) {
			throw new SyMException(80009, "No key entry in " + keystorePath, null);
		}
		folder.mkdirs();
		File crtFile = new File(folder, "domain.crt");
		File keyFile = new File(folder, "domain.key");
		try (JcaPEMWriter writer = new JcaPEMWriter(new OutputStreamWriter(new FileOutputStream(crtFile), StandardCharsets.US_ASCII))) {
			for (Certificate certificate : keyStore.getCertificateChain(alias)) {
				writer.writeObject(certificate);
			}
		}
		try (JcaPEMWriter writer = new JcaPEMWriter(new OutputStreamWriter(new FileOutputStream(keyFile), StandardCharsets.US_ASCII))) {
			writer.writeObject(keyStore.getKey(alias, password.toCharArray()));
		}
		JSONObject files = new JSONObject();
		files.put("crtFile", crtFile.getAbsolutePath());
		files.put("keyFile", keyFile.getAbsolutePath());
		return new JSONObject().put("domain_crt", files);
	}

	/**
	 * Splits a PKCS#7 bundle (.p7b) into one .crt file a certificate, beside the bundle, in the
	 * bundle's order; gives their paths.
	 */
	public static String[] p7BToCrtConvertor(String p7bPath) throws SyMException {
		try (InputStream in = new FileInputStream(p7bPath)) {
			Collection<? extends Certificate> certificates = CertificateFactory.getInstance("X.509").generateCertificates(in);
			List<String> paths = new ArrayList<String>();
			File folder = new File(p7bPath).getAbsoluteFile().getParentFile();
			int index = 0;
			for (Certificate certificate : certificates) {
				File crtFile = new File(folder, "p7b_certificate_" + index++ + ".crt");
				try (JcaPEMWriter writer = new JcaPEMWriter(new OutputStreamWriter(new FileOutputStream(crtFile), StandardCharsets.US_ASCII))) {
					writer.writeObject(certificate);
				}
				paths.add(crtFile.getAbsolutePath());
			}
			if (paths.isEmpty()) {
				throw new SyMException(81003, "No certificate in " + p7bPath, null);
			}
			return paths.toArray(new String[paths.size()]);
		} catch (SyMException e) {
			throw e;
		} catch (Exception e) {
			throw new SyMException(81003, e);
		}
	}

	private static boolean isSignedBy(X509Certificate certificate, PublicKey key) {
		try {
			certificate.verify(key);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
