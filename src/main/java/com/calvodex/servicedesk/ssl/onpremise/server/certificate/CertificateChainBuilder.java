package com.calvodex.servicedesk.ssl.onpremise.server.certificate;

import com.calvodex.servicedesk.ssl.framework.server.certificate.CertificateUtils;
import com.calvodex.servicedesk.ssl.framework.server.exception.SyMException;
import com.calvodex.servicedesk.ssl.framework.server.fileaccess.FileAccessAPI;
import com.calvodex.servicedesk.ssl.onpremise.webclient.admin.certificate.CertificateUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.json.JSONObject;

/**
 * Reads an uploaded certificate and its key into a CertificateChainObject: the key, the server
 * certificate and its alias, the intermediate certificates and the root CA, each from the kind of
 * upload a subclass reads. processRequest checks the upload and the chain it gives; loadRequest
 * reads an installed keystore as it is.
 */
public abstract class CertificateChainBuilder {

	protected static final Logger LOGGER = Logger.getLogger(CertificateChainBuilder.class.getName());

	/** How many issuers are followed up from the server certificate when downloading them. */
	private static final int MAX_DOWNLOADED_CERTIFICATES = 5;

	protected String uploadedCertificateFilePath = null;
	protected Properties userConfigProperties = null;
	protected String password = null;
	protected CertificateChainObject certificateResponseObject = new CertificateChainObject();
	protected CertificateUtil certificateUtil = CertificateUtil.getInstance();
	protected FileAccessAPI fileAccessApi = FileAccessAPI.getInstance();

	protected CertificateChainBuilder(String uploadedCertificateFilePath, Properties userConfigProperties, String password) throws SyMException {
		this.uploadedCertificateFilePath = uploadedCertificateFilePath;
		this.userConfigProperties = userConfigProperties == null ? new Properties() : userConfigProperties;
		this.password = password;
	}

	protected abstract PrivateKey obtainPrivateKey() throws Exception;

	protected abstract String obtainServerCertificateAlias() throws Exception;

	protected abstract Certificate obtainServerCertificate(Boolean isValidationEnabled) throws Exception;

	protected abstract Certificate[] obtainCertificateChain(Boolean isValidationEnabled) throws Exception;

	protected abstract Certificate obtainRootCACertificate(Boolean isValidationEnabled) throws Exception;

	/** The uploaded certificate file must be there and hold something. */
	protected void validateUploadedFiles() throws Exception {
		File uploaded = uploadedCertificateFilePath == null ? null : new File(uploadedCertificateFilePath);
		if (uploaded == null || !uploaded.isFile() || uploaded.length() == 0) {
			throw new SyMException(80012, "Uploaded certificate " + uploadedCertificateFilePath + " is missing or empty", new Exception());
		}
	}

	/** Reads and checks the upload: a valid certificate, its key and a chain up to a root. */
	public CertificateChainObject processRequest() throws SyMException {
		try {
			validateUploadedFiles();
			read(true);
			X509Certificate server = (X509Certificate) certificateResponseObject.serverCertificate;
			if (!CertificateUtils.isCertificateSelfSigned(server)) {
				if (certificateResponseObject.intermediateCertificate == null) {
					throw new SyMException(80010, "The intermediate certificates of " + uploadedCertificateFilePath + " are missing", new Exception());
				}
				if (certificateResponseObject.rootCACertificate == null) {
					throw new SyMException(80011, "The root CA certificate of " + uploadedCertificateFilePath + " is missing", new Exception());
				}
			}
			return certificateResponseObject;
		} catch (SyMException e) {
			throw e;
		} catch (CertificateExpiredException | CertificateNotYetValidException e) {
			throw new SyMException(80001, e);
		} catch (Exception e) {
			throw new SyMException(80012, e);
		} finally {
			for (String folder : certificateResponseObject.tempFoldersListToDeleteFinally) {
				fileAccessApi.deleteDirectory(folder);
			}
		}
	}

	/** Reads an installed certificate as it is, without checking it. */
	public CertificateChainObject loadRequest() throws SyMException {
		try {
			read(false);
			return certificateResponseObject;
		} catch (SyMException e) {
			throw e;
		} catch (Exception e) {
			throw new SyMException(80000, e);
		}
	}

	private void read(boolean isValidationEnabled) throws Exception {
		certificateResponseObject.serverKey = obtainPrivateKey();
		if (certificateResponseObject.serverKey == null) {
			throw new SyMException(80009, "No private key in " + uploadedCertificateFilePath, new Exception());
		}
		certificateResponseObject.serverCertificate = obtainServerCertificate(isValidationEnabled);
		if (certificateResponseObject.serverCertificate == null) {
			throw new SyMException(80008, "No server certificate in " + uploadedCertificateFilePath, new Exception());
		}
		certificateResponseObject.certificateAlias = obtainServerCertificateAlias();
		certificateResponseObject.intermediateCertificate = obtainCertificateChain(isValidationEnabled);
		certificateResponseObject.rootCACertificate = obtainRootCACertificate(isValidationEnabled);
	}

	public String getStorePassword() {
		return password;
	}

	/** What the admin audit records of an import: the certificate's alias, subject, issuer and expiry. */
	public JSONObject getDataForAdminAuditHistory() {
		JSONObject data = new JSONObject();
		data.put("certificate_alias", certificateResponseObject.certificateAlias);
		if (certificateResponseObject.serverCertificate instanceof X509Certificate) {
			X509Certificate server = (X509Certificate) certificateResponseObject.serverCertificate;
			data.put("subject", server.getSubjectX500Principal().getName());
			data.put("issuer", server.getIssuerX500Principal().getName());
			data.put("valid_to", server.getNotAfter().getTime());
		}
		return data;
	}

	/**
	 * Downloads the issuers of the server certificate, one after the other, from the addresses
	 * their certificates name (Authority Information Access, CA issuers) into the folder, until a
	 * self-signed one or one that names no address.
	 */
	protected List<Certificate> autoDownloadIntermediateCerts(String downloadFolder) throws Exception {
		List<Certificate> chain = new ArrayList<Certificate>();
		fileAccessApi.createDirectory(downloadFolder);
		X509Certificate current = (X509Certificate) certificateResponseObject.serverCertificate;
		for (int i = 0; i < MAX_DOWNLOADED_CERTIFICATES && current != null && !CertificateUtils.isCertificateSelfSigned(current); i++) {
			String issuerURL = getIssuerURL(current);
			if (issuerURL == null) {
				break;
			}
			File downloaded = new File(downloadFolder, "issuer_" + i + ".cer");
			try (InputStream in = new URL(issuerURL).openStream()) {
				Files.copy(in, downloaded.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "The issuer certificate could not be downloaded from " + issuerURL, e);
				throw new SyMException(80021, "sslimport.error.chain.tryAutoDownload", e);
			}
			X509Certificate issuer = null;
			try (InputStream in = fileAccessApi.readFile(downloaded.getPath())) {
				for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
					if (((X509Certificate) certificate).getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
						issuer = (X509Certificate) certificate;
					}
				}
			}
			if (issuer == null) {
				break;
			}
			chain.add(issuer);
			current = issuer;
		}
		return chain;
	}

	private String getIssuerURL(X509Certificate certificate) throws Exception {
		byte[] value = certificate.getExtensionValue(Extension.authorityInfoAccess.getId());
		if (value == null) {
			return null;
		}
		AuthorityInformationAccess access = AuthorityInformationAccess.getInstance(JcaX509ExtensionUtils.parseExtensionValue(value));
		for (AccessDescription description : access.getAccessDescriptions()) {
			GeneralName location = description.getAccessLocation();
			if (AccessDescription.id_ad_caIssuers.equals(description.getAccessMethod()) && location.getTagNo() == GeneralName.uniformResourceIdentifier) {
				return ASN1IA5String.getInstance(location.getName()).getString();
			}
		}
		return null;
	}
}
