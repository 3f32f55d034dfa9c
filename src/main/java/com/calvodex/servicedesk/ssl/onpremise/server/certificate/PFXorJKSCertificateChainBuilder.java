package com.calvodex.servicedesk.ssl.onpremise.server.certificate;

import com.calvodex.servicedesk.ssl.framework.server.certificate.CertificateUtils;
import com.calvodex.servicedesk.ssl.framework.server.exception.SyMException;
import com.calvodex.servicedesk.ssl.util.ImportSSLUtil;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Reads a PFX (PKCS#12) or a JKS keystore (jksUpload or keystoreUpload set): its first key entry
 * gives the key, the alias and the server certificate; its chain, the intermediates given as
 * files, or the downloaded issuers give the intermediates, and the root is the chain's
 * self-signed certificate or the trusted root that issued its last one.
 */
public class PFXorJKSCertificateChainBuilder extends CertificateChainBuilder {

	private final List<String> uploadedIntermediateCertificateFiles;
	private KeyStore keyStore = null;
	private String alias = null;

	public PFXorJKSCertificateChainBuilder(String uploadedKeystoreFilePath, String password, Properties userConfigProperties) throws SyMException {
		this(uploadedKeystoreFilePath, password, userConfigProperties, null);
	}

	public PFXorJKSCertificateChainBuilder(String uploadedKeystoreFilePath, String password, Properties userConfigProperties, List<String> uploadedIntermediateCertificateFiles) throws SyMException {
		super(uploadedKeystoreFilePath, userConfigProperties, password);
		this.uploadedIntermediateCertificateFiles = uploadedIntermediateCertificateFiles;
	}

	private KeyStore getKeyStore() throws Exception {
		if (keyStore == null) {
			boolean isJKS = Boolean.parseBoolean(userConfigProperties.getProperty("jksUpload")) || Boolean.parseBoolean(userConfigProperties.getProperty("keystoreUpload"));
			KeyStore store = KeyStore.getInstance(isJKS ? "JKS" : "PKCS12");
			try (InputStream in = fileAccessApi.readFile(uploadedCertificateFilePath)) {
				store.load(in, password == null ? null : password.toCharArray());
			} catch (EOFException e) {
				throw new SyMException(80023, "Given PFX or JKS or Keystore certificate is corrupted", e);
			} catch (IOException e) {
				if (e.getCause() instanceof UnrecoverableKeyException) {
					throw new SyMException(80022, "PFX or JKS or Keystore Password given is wrong", e);
				}
				throw new SyMException(80003, "PFX or JKS or Keystore could not be read", e);
			}
			Enumeration<String> aliases = store.aliases();
			while (aliases.hasMoreElements() && alias == null) {
				String candidate = aliases.nextElement();
				if (store.isKeyEntry(candidate)) {
					alias = candidate;
				}
			}
			if (alias == null) {
				throw new SyMException(80009, "No key entry in " + uploadedCertificateFilePath, new Exception());
			}
			keyStore = store;
		}
		return keyStore;
	}

	@Override
	protected PrivateKey obtainPrivateKey() throws Exception {
		try {
			return (PrivateKey) getKeyStore().getKey(alias, password == null ? null : password.toCharArray());
		} catch (UnrecoverableKeyException e) {
			throw new SyMException(80029, "The key's password is not the keystore's", e);
		}
	}

	@Override
	protected String obtainServerCertificateAlias() throws Exception {
		getKeyStore();
		return alias;
	}

	@Override
	protected Certificate obtainServerCertificate(Boolean isValidationEnabled) throws Exception {
		X509Certificate certificate = (X509Certificate) getKeyStore().getCertificate(alias);
		if (certificate != null && isValidationEnabled) {
			certificate.checkValidity();
		}
		return certificate;
	}

	@Override
	protected Certificate[] obtainCertificateChain(Boolean isValidationEnabled) throws Exception {
		List<Certificate> chain = new ArrayList<Certificate>();
		Certificate[] stored = getKeyStore().getCertificateChain(alias);
		if (stored != null && stored.length > 1) {
			chain.addAll(Arrays.asList(stored).subList(1, stored.length));
		} else if (uploadedIntermediateCertificateFiles != null && !uploadedIntermediateCertificateFiles.isEmpty()) {
			for (String file : uploadedIntermediateCertificateFiles) {
				chain.add(CertificateUtils.loadX509CertificateFromFile(new File(file)));
			}
		} else if (isValidationEnabled && Boolean.valueOf(userConfigProperties.getProperty("isAutoDownloadIntermediateCerts", Boolean.TRUE.toString()))) {
			String folder = ImportSSLUtil.importSSLWorkspaceFolderPathForCurrentUser + File.separator + "downloaded_files";
			certificateResponseObject.tempFoldersListToDeleteFinally.add(folder);
			chain.addAll(autoDownloadIntermediateCerts(folder));
		}
		if (isValidationEnabled) {
			for (Certificate intermediate : chain) {
				((X509Certificate) intermediate).checkValidity();
			}
		}
		return chain.isEmpty() ? null : chain.toArray(new Certificate[chain.size()]);
	}

	@Override
	protected Certificate obtainRootCACertificate(Boolean isValidationEnabled) throws Exception {
		Certificate[] chain = certificateResponseObject.intermediateCertificate;
		if (chain == null) {
			return null;
		}
		Certificate root = CertificateUtils.getRootCACertificateFromCertificates(chain);
		if (root == null) {
			root = CertificateUtils.getMatchingRootCertFromCACertsFile(Arrays.asList(chain));
		}
		if (root != null && isValidationEnabled) {
			((X509Certificate) root).checkValidity();
		}
		return root;
	}
}
