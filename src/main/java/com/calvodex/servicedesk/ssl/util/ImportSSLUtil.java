package com.calvodex.servicedesk.ssl.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.helpdesk.action.SupportZipUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.ssl.framework.server.certificate.CertificateUtils;
import com.calvodex.servicedesk.ssl.framework.server.exception.SyMException;
import com.calvodex.servicedesk.ssl.framework.server.fileaccess.FileAccessAPI;
import com.calvodex.servicedesk.ssl.onpremise.server.certificate.CertificateChainBuilder;
import com.calvodex.servicedesk.ssl.onpremise.server.certificate.CertificateChainObject;
import com.calvodex.servicedesk.ssl.onpremise.server.certificate.PFXorJKSCertificateChainBuilder;
import com.calvodex.servicedesk.ssl.onpremise.webclient.admin.certificate.CertificateUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ImportSSLUtil {

	private static ImportSSLUtil importSSLUtil = null;
	/**
	 * Days before expiry at which renewal is due; reported next to no_of_days_remaining in the
	 * end_certificate summary.
	 */
	private static final int SSL_RENEWAL_THRESHOLD_IN_DAYS = 30;
	private static final Logger LOGGER = Logger.getLogger(ImportSSLUtil.class.getName());
	/**
	 * Base folder for uploaded copies and the temporary keystore. Must be set before
	 * inputPreProcessing or bundleCertificatesIntoKeystore run, or their paths begin with "null".
	 */
	public static String importSSLWorkspaceFolderPathForCurrentUser = null;

	/**
	* Add Bouncy Castle as security provider
	*/
	static{
		// Registers Bouncy Castle once per JVM; skipped when a provider named "BC" is already
		// installed.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/**
	* Constructor for ImportSSLUtil
	*/
	private ImportSSLUtil()
	{
	}

	/**
	* Return the instance of ImportSSLUtil class
	* @return ImportSSLUtil - Instance of ImportSSLUtil class
	*/
	public static ImportSSLUtil getInstance()
	{
		// Lazily creates the single shared instance on first call.
		if(importSSLUtil == null)
		{
			importSSLUtil = new ImportSSLUtil();
		}
		return importSSLUtil;
	}

	/**
	* Return the set threshold to renew the SSL certificate
	* @return int - Renewal threshold value in days
	*/
	public static int getSSLRenewalThresholdInDays()
	{
		return SSL_RENEWAL_THRESHOLD_IN_DAYS;
	}

	/**
	* Returns HashMap of inputs parsed and refined from client request
	* @param request - HttpServletRequest object containing client request
	* @return inputData - JSONObject of input parameters received from client, with the names of the uploaded files in file_names
	* @throws SyMException - When exception occurs in parsing the client inputs
	*/
	public JSONObject inputPreProcessing(HttpServletRequest request) throws SyMException
	{
		JSONObject inputData = null;

		try
		{
			inputData = new JSONObject();
			inputData.put("file_names", new JSONArray());

			String certificateEndReplyFileExtension = null;
			String originalKeyorKeystoreExtension = null;

			inputData.put("keystorePassword", request.getParameter("keystorePassword"));

			String intermediateCertificateOption = request.getParameter("intermediateCertificateOption");
			// Any value other than Automatic or Manual leaves intermediateCertificateOption out of
			// the map entirely.
			if("Automatic".equalsIgnoreCase(intermediateCertificateOption))
			{
				inputData.put("intermediateCertificateOption", "true");
			}
			else if("Manual".equalsIgnoreCase(intermediateCertificateOption))
			{
				inputData.put("intermediateCertificateOption", "false");
			}

			if(request.getAttribute( "MULTIPART_FORM_REQUEST") != null)
			{
				ArrayList<String> fieldNames = new ArrayList<>();
				fieldNames.add("certificateEndReply");
				fieldNames.add("originalKeystoreOrPrivateKey");
				fieldNames.add("intermediateCertificateFile1");
				fieldNames.add("intermediateCertificateFile2");
				fieldNames.add("intermediateCertificateFile3");
				fieldNames.add("intermediateCertificateFile4");

				ArrayList<UploadedFileItem> fileList = (ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
				for(UploadedFileItem importSSLCertificateFormItem : fileList)
				{
					if(importSSLCertificateFormItem.getException() != null)
					{
						String errorMessage = AttachmentUtil.getInstance().getErrorMessage(importSSLCertificateFormItem.getException().getErrorCode());
						errorMessage = importSSLCertificateFormItem.getFileName() + " - " + errorMessage;
						throw new IAMSecurityException(errorMessage);
					}
					String importSSLCertificateFormFieldName = importSSLCertificateFormItem.getFieldName();
					String importSSLCertificateFormFileName = importSSLCertificateFormItem.getFileName();
					if(fieldNames.contains(importSSLCertificateFormFieldName))
					{
						// A field sent with no file has an empty name and is skipped, so its key
						// stays absent from inputData.
						if(importSSLCertificateFormFileName != null && !"".equals(importSSLCertificateFormFileName))
						{
							LOGGER.log(Level.INFO, "---###--- Import SSL Process Inputs : " + importSSLCertificateFormFieldName + ", " + importSSLCertificateFormFileName + " ---###---");
							inputData.getJSONArray("file_names").put(importSSLCertificateFormFileName);
							// Lowercased so the stored file name and the extension checks below
							// ignore case, e.g. "server.CRT" becomes "certificateEndReply.crt".
							String importSSLCertificateFormFileExtension = CertificateUtil.getInstance().getExtension(importSSLCertificateFormFileName).toLowerCase();
							if("certificateEndReply".equalsIgnoreCase(importSSLCertificateFormFieldName))
							{
								certificateEndReplyFileExtension = importSSLCertificateFormFileExtension;
								inputData.put("certificateEndReplyFileExtension", certificateEndReplyFileExtension);
							}
							if("originalKeystoreOrPrivateKey".equalsIgnoreCase(importSSLCertificateFormFieldName))
							{
								originalKeyorKeystoreExtension = importSSLCertificateFormFileExtension;
							}
							String importSSLCertificateFormFileDestinationPath = importSSLWorkspaceFolderPathForCurrentUser + File.separator + importSSLCertificateFormFieldName + importSSLCertificateFormFileExtension;
							inputData.put(importSSLCertificateFormFieldName, importSSLCertificateFormFileDestinationPath);
							File importSSLCertificateFormFile = new File(importSSLCertificateFormFileDestinationPath);
							// Removes any earlier upload for the same field before the copy.
							importSSLCertificateFormFile.delete();

							try
							{
								FileUtils.copyFile(importSSLCertificateFormItem.getUploadedFile() ,importSSLCertificateFormFile);
							}
							catch(Exception e)
							{
								e.printStackTrace();
								String notMovedMessage = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.file.notmoved");
								throw new IAMSecurityException(notMovedMessage);
							}
						}
					}
					else
					{
						throw new IAMSecurityException("Improper file upload");
					}
				}
			}

			// Both conditions must hold: the reply is .cer, .crt or .p7b, and the key file is
			// .key. A keystore upload keeps the client's password.
			if((".cer".equalsIgnoreCase(certificateEndReplyFileExtension) || ".crt".equalsIgnoreCase(certificateEndReplyFileExtension) || ".p7b".equalsIgnoreCase(certificateEndReplyFileExtension)) && ".key".equalsIgnoreCase(originalKeyorKeystoreExtension))
			{
				//In case the input is a private key file, use the fixed keystore password instead of the one provided by the client
				inputData.put("keystorePassword", "sdpsecured");
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when parsing the inputs received from the client! : {0}",e.getMessage());
			// SyMException and IAMSecurityException are rethrown unchanged so their codes and
			// messages reach the caller; anything else is wrapped as 81001.
			if(e instanceof SyMException)
			{
				throw (SyMException) e;
			}
			if(e instanceof IAMSecurityException)
			{
				throw (IAMSecurityException) e;
			}
			throw new SyMException(81001,e);
		}

		return inputData;
	}

	/**
	* Bundles the imported certificates and keys into a keystore container (either .pfx or .keystore based on the input keystore type) and moves the container to the respective confdir of SDP
	* @param certificateResponseObject - The CertificateChainObject of the imported SSL certificates
	* @param uploadedServerKeystorePassword - String containing the password input by user for the current SSL certificate imported
	* @param isKeystoreContainer - Boolean value based on whether the user has chosen keystore as the container type for the imported SSL certificate
	* @return keystoreCreationAndMovement - Returns true on successful movement of keystore container to the respective confdir
	* @throws SyMException - When bundling the certificates and keys into keystore container fails
	*/
	public Boolean bundleCertificatesIntoKeystore(CertificateChainObject certificateResponseObject, String uploadedServerKeystorePassword, Boolean isKeystoreContainer) throws SyMException
	{
		FileOutputStream outputStream = null;
		Boolean keystoreCreationAndMovement = false;

		try
		{
			KeyStore keyStore;
			String temporaryDestinationPath;
			String finalDestinationPath;

			if(isKeystoreContainer)
			{
				keyStore = KeyStore.getInstance("JKS");
				temporaryDestinationPath = importSSLWorkspaceFolderPathForCurrentUser + File.separator + "downloaded_files" + File.separator + "sdp.keystore";
				finalDestinationPath = SDDataManager.getInstance().getConfDir()+"sdp.keystore";
			}
			else
			{
				keyStore = KeyStore.getInstance("PKCS12");
				temporaryDestinationPath = importSSLWorkspaceFolderPathForCurrentUser + File.separator + "downloaded_files" + File.separator + "sdp.pfx";
				finalDestinationPath = SDDataManager.getInstance().getConfDir()+"sdp.pfx";
			}
			
			// Loading with null input creates an empty keystore before the single key entry is
			// added.
			keyStore.load(null,null);
			List<Certificate> certificateChainList = new ArrayList<>();
			// Chain order is server certificate, intermediates, then root; setKeyEntry expects the
			// chain to begin with the certificate matching the key.
			certificateChainList.add(certificateResponseObject.serverCertificate);
			// intermediateCertificate must be a non-null array. A null fails here and surfaces as
			// 81002.
			certificateChainList.addAll(Arrays.asList(certificateResponseObject.intermediateCertificate));

			if(!certificateChainList.contains(certificateResponseObject.rootCACertificate))
			{
				//In case the Root CA certificate is not already part of the chain, add it as a separate entry
				certificateChainList.add(certificateResponseObject.rootCACertificate);
			}

			Certificate[] certificateChainArray = new Certificate[certificateChainList.size()];
			certificateChainArray = certificateChainList.toArray(certificateChainArray);

			// The key entry and the keystore file share the same password, which
			// updateServerXMLFile later writes as keystorePass.
			keyStore.setKeyEntry(certificateResponseObject.certificateAlias, certificateResponseObject.serverKey, uploadedServerKeystorePassword.toCharArray(), certificateChainArray);
			outputStream = new FileOutputStream(temporaryDestinationPath);
			keyStore.store(outputStream, uploadedServerKeystorePassword.toCharArray());

			keystoreCreationAndMovement = FileAccessAPI.getInstance().copyFile(temporaryDestinationPath, finalDestinationPath);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when bundling certificates into a keystore! : {0}",e.getMessage());
			if(e instanceof SyMException)
			{
				throw (SyMException) e;
			}
			// Failures other than SyMException are wrapped as 81002.
			throw new SyMException(81002,e);
		}
		finally
		{
			try
			{
				if(outputStream != null)
				{
					outputStream.close();
				}
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE, "Exception occurred when bundling certificates into a keystore! : {0}",e.getMessage());
			}
		}

		return keystoreCreationAndMovement;
	}

	/**
	* Writes and stores the content of XML tree into the specified file
	* @param rootElement - Element object with the reference to the root node of the XML tree
	* @param fileName - String containing absolute path of the target file where the XML has to be written
	* @throws Exception - When writing the XML tree to the file fails
	*/
	private void writeToFile(Element rootElement, String fileName) throws Exception
	{
		TransformerFactory fac = TransformerFactory.newInstance();
		Transformer trans = fac.newTransformer();
		trans.setOutputProperty(OutputKeys.INDENT, "yes");

		File file = new File(fileName);

		if (!file.exists()) {
			file.createNewFile();
		}

		DOMSource domSource = new DOMSource(rootElement);

		FileWriter writer = new FileWriter(file);
		try {
			StreamResult streamResult = new StreamResult(writer);
			trans.transform(domSource, streamResult);
			writer.flush();
		} finally {
			writer.close();
		}
	}

	/**
	* Updates the server.xml file with keystore entries pertaining to the keystore container (PFX or Keystore) generated out of imported SSL certificate
	* @param keystorePassword - String containing the password input by user for the current SSL certificate imported 
	* @param isKeystoreContainer - Boolean value based on whether the user has chosen keystore as the container type for the imported SSL certificate
	* @throws SyMException - When updating server.xml fails
	*/
	public void updateServerXMLFile(String keystorePassword, Boolean isKeystoreContainer) throws SyMException
	{
		try
		{
			String keystorePath;
			if(isKeystoreContainer)
			{
				keystorePath = "conf" + File.separator + "sdp.keystore";
			}
			else
			{
				keystorePath = "conf" + File.separator + "sdp.pfx";
			}

			String serverXMLPath = SDDataManager.getInstance().getConfDir()+"server.xml";
			File f = new File(serverXMLPath);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entities are disabled while parsing server.xml.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = factory.newDocumentBuilder();
			Document document = docBuilder.parse(f);
			// The AES-256 implementation is set before encrypt; readServerXMLFile sets the same
			// one before decrypt, so the two stay compatible.
			CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
			Element rootElement = document.getDocumentElement();
			NodeList connectorList = rootElement.getElementsByTagName("Connector");

			for(int i = 0; i < connectorList.getLength(); i++)
			{
				Element connectorElement = (Element) connectorList.item(i);
				if(connectorElement.getAttribute("scheme").equals("https"))
				{
					connectorElement.setAttribute("keystoreFile",keystorePath);
					connectorElement.setAttribute("keystorePass",CryptoUtil.encrypt(keystorePassword));
					if(!isKeystoreContainer)
					{
						// PFX containers need keystoreType="pkcs12".
						connectorElement.setAttribute("keystoreType","pkcs12");
					}
					else
					{
						// Removed so a pkcs12 type left by an earlier PFX import does not apply to
						// a JKS file.
						connectorElement.removeAttribute("keystoreType");
					}
				}
			}
			writeToFile(rootElement, serverXMLPath);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when updating server.xml file with imported SSL certificate entries! : {0}",e.getMessage());
			if(e instanceof SyMException)
			{
				throw (SyMException) e;
			}
			// Failures other than SyMException are wrapped as 81005.
			throw new SyMException(81005,e);
		}
	}

	/**
	* Parses the server.xml file and reads the keystore file related entries
	* @return serverXMLProperties - HashMap of key-value pairs of server.xml contents of keystore file related entries
	*/
	public HashMap<String, String> readServerXMLFile()
	{
		HashMap<String, String> serverXMLProperties = new HashMap<>();

		try
		{
			Boolean isHTTPS = false;
			String serverXMLPath = SDDataManager.getInstance().getConfDir()+"server.xml";
			File f = new File(serverXMLPath);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = factory.newDocumentBuilder();
			Document document = docBuilder.parse(f);
			CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
			Element rootElement = document.getDocumentElement();
			NodeList connectorList = rootElement.getElementsByTagName("Connector");
			for(int i = 0; i < connectorList.getLength(); i++)
			{
				Element connectorElement = (Element) connectorList.item(i);
				if(connectorElement.getAttribute("scheme").equals("https"))
				{
					isHTTPS = true;
					serverXMLProperties.put("keystoreFile", connectorElement.getAttribute("keystoreFile"));
					serverXMLProperties.put("keystorePass", CryptoUtil.decrypt(connectorElement.getAttribute("keystorePass")));
					serverXMLProperties.put("keystoreType", connectorElement.getAttribute("keystoreType"));
					break;
				}
			}
			serverXMLProperties.put("isHTTPS", String.valueOf(isHTTPS));
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when reading server.xml file for SSL certificate entries! : {0}",e.getMessage());
			return null;
		}

		return serverXMLProperties;
	}

	/**
	* Returns the certificate subject JSON of passed X509Certificate object
	* @param certificate - X509Certificate object of whose subject has to be iterated
	* @return certificateSubjectJSON - JSONObject containing all the subject details of the certificate
	*/
	public JSONObject getCertificateSubjectJSON(X509Certificate certificate)
	{
		JSONObject certificateSubjectJSON = null;

		try
		{
			certificateSubjectJSON = new JSONObject();
			X500Name x500name = new JcaX509CertificateHolder(certificate).getSubject();

			RDN commonName = x500name.getRDNs(BCStyle.CN) != null && x500name.getRDNs(BCStyle.CN).length > 0 ? x500name.getRDNs(BCStyle.CN)[0] : null;
			RDN organizationalUnit = x500name.getRDNs(BCStyle.OU) != null && x500name.getRDNs(BCStyle.OU).length > 0 ? x500name.getRDNs(BCStyle.OU)[0] : null;
			RDN organization = x500name.getRDNs(BCStyle.O) != null && x500name.getRDNs(BCStyle.O).length > 0 ? x500name.getRDNs(BCStyle.O)[0] : null;
			RDN localityOrCity = x500name.getRDNs(BCStyle.L) != null && x500name.getRDNs(BCStyle.L).length > 0 ? x500name.getRDNs(BCStyle.L)[0] : null;
			RDN stateOrProvince = x500name.getRDNs(BCStyle.ST) != null && x500name.getRDNs(BCStyle.ST).length > 0 ? x500name.getRDNs(BCStyle.ST)[0] : null;
			RDN countryCode = x500name.getRDNs(BCStyle.C) != null && x500name.getRDNs(BCStyle.C).length > 0 ? x500name.getRDNs(BCStyle.C)[0] : null;

			certificateSubjectJSON.put("common_name",commonName != null ? IETFUtils.valueToString(commonName.getFirst().getValue()) : "");
			certificateSubjectJSON.put("organizational_unit",organizationalUnit != null ? IETFUtils.valueToString(organizationalUnit.getFirst().getValue()) : "");
			certificateSubjectJSON.put("organization_name",organization != null ? IETFUtils.valueToString(organization.getFirst().getValue()) : "");
			certificateSubjectJSON.put("locality_city",localityOrCity != null ? IETFUtils.valueToString(localityOrCity.getFirst().getValue()) : "");
			certificateSubjectJSON.put("state_province",stateOrProvince != null ? IETFUtils.valueToString(stateOrProvince.getFirst().getValue()) : "");
			certificateSubjectJSON.put("country_code",countryCode != null ? IETFUtils.valueToString(countryCode.getFirst().getValue()) : "");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when reading certificate details from the certificate file! : {0}",e.getMessage());
		}

		return certificateSubjectJSON;
	}

	/**
	* Returns the issuer common name of passed X509Certificate object
	* @param certificate - X509Certificate object that has to be decoded
	* @return issuerName - String containing the common name of the certificate issuer
	*/
	public String getIssuerName(X509Certificate certificate)
	{
		try
		{
			X500Name x500name = new JcaX509CertificateHolder(certificate).getIssuer();
			RDN commonName = x500name.getRDNs(BCStyle.CN) != null && x500name.getRDNs(BCStyle.CN).length > 0 ? x500name.getRDNs(BCStyle.CN)[0] : null;

			return commonName != null ? IETFUtils.valueToString(commonName.getFirst().getValue()) : "";
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when reading certificate details from the certificate file! : {0}",e.getMessage());
			return null;
		}
	}

	/**
	* Returns the subject alternative names of passed X509Certificate object
	* @param cert - X509Certificate object that has to be decoded
	* @return subjectAlts - String array containing all subject alternate names entries
	*/
	public String[] getDNSSubjectAlts(X509Certificate cert)
	{
		LinkedList subjectAltList = new LinkedList<>();
		Collection c = null;

		try
		{
			c = cert.getSubjectAlternativeNames();
		}
		catch (CertificateParsingException cpe)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when reading Subject Alternative Name (SAN) from the certificate file! : {0}",cpe.getMessage());
		}

		if (c != null)
		{
			Iterator it = c.iterator();
			while (it.hasNext())
			{
				List list = (List) it.next();
				int type = ((Integer) list.get(0)).intValue();
				// GeneralName tag 2 is dNSName in X.509; IP, email and other entry types are
				// ignored.
				if (type == 2)
				{
					String s = (String) list.get(1);
					subjectAltList.add(s);
				}
			}
		}
		if (!subjectAltList.isEmpty())
		{
			String[] subjectAlts = new String[subjectAltList.size()];
			subjectAltList.toArray(subjectAlts);
			return subjectAlts;
		}

		return null;
	}

	/**
	* Constructs the summary JSON object for the SSL culminating all the related information of the imported certificate chain
	* @param certificateResponseObject - The CertificateChainObject of the imported SSL certificates
	* @return summaryInformationJSON - JSONObject containing all the consolidated information of the SSL certificates
	* @throws SyMException - When constructing summary JSON object fails
	*/
	public JSONObject constructSummaryJSON(CertificateChainObject certificateResponseObject) throws SyMException
	{
		JSONObject summaryInformationJSON = null;

		try
		{
			summaryInformationJSON = new JSONObject();
			JSONObject endCertificateJSON = new JSONObject();
			X509Certificate endCertificate = (X509Certificate) certificateResponseObject.serverCertificate;
			JSONObject endCertificateSubjectJSON = getCertificateSubjectJSON(endCertificate);
			endCertificateJSON.put("subject", endCertificateSubjectJSON);
			endCertificateJSON.put("issuer_name", getIssuerName(endCertificate));
			endCertificateJSON.put("valid_from",ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), endCertificate.getNotBefore().getTime(), ""));
			endCertificateJSON.put("valid_to",ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), endCertificate.getNotAfter().getTime(), ""));

			Long expiryInMillis = endCertificate.getNotAfter().getTime();
			// Integer division truncates toward zero: 29.9 days left gives 29, and a certificate
			// expired 1.5 days ago gives -1. 86,400,000 ms per day fits in an int.
			int noOfDaysRemaining = (int)((expiryInMillis-System.currentTimeMillis())/(1000 * 60 * 60 * 24));
			endCertificateJSON.put("no_of_days_remaining", noOfDaysRemaining);
			endCertificateJSON.put("ssl_renewal_threshold_in_days", SSL_RENEWAL_THRESHOLD_IN_DAYS);
			endCertificateJSON.put("signature_algorithm", endCertificate.getSigAlgName());

			// key_algorithm and key_size are set only for RSA keys; other key types leave both
			// absent.
			if(endCertificate.getPublicKey() instanceof RSAPublicKey) 
			{
				endCertificateJSON.put("key_algorithm","RSA");
				RSAPublicKey publicKey = (RSAPublicKey) endCertificate.getPublicKey();
				endCertificateJSON.put("key_size",publicKey.getModulus().bitLength() + " Bits");
			}

			String[] subjectiveAlternativeNames = getDNSSubjectAlts(endCertificate);
			if(subjectiveAlternativeNames == null)
			{
				endCertificateJSON.put("subject_alternative_names", "");
			}
			else
			{
				StringBuilder sanBuilder = new StringBuilder();
				for(String sanItem : subjectiveAlternativeNames)
				{
					sanBuilder.append(sanItem).append(",").append(" ");
				}
				// Drops the trailing ", ": entries a.com and b.com give "a.com, b.com".
				endCertificateJSON.put("subject_alternative_names", sanBuilder.toString().substring(0, sanBuilder.length()-2));
			}
			summaryInformationJSON.put("end_certificate", endCertificateJSON);

			JSONArray intermediateCertificatesJSON = new JSONArray();
			// certificate_chain lists intermediates only; the root is not included.
			for(int i = 0; i < certificateResponseObject.intermediateCertificate.length; i++)
			{
				JSONObject intermediateCertificateJSON = new JSONObject();
				X509Certificate intermediateCertificate = (X509Certificate) certificateResponseObject.intermediateCertificate[i];
				JSONObject intermediateCertificateSubjectJSON = getCertificateSubjectJSON(intermediateCertificate);
				intermediateCertificateJSON.put("subject", intermediateCertificateSubjectJSON);
				intermediateCertificateJSON.put("issuer_name", getIssuerName(intermediateCertificate));
				intermediateCertificateJSON.put("valid_to",ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), intermediateCertificate.getNotAfter().getTime(), ""));
				intermediateCertificatesJSON.put(intermediateCertificateJSON);
			}
			summaryInformationJSON.put("certificate_chain", intermediateCertificatesJSON);

			JSONObject recentImporterData = getRecentImporterDetails();
			summaryInformationJSON.put("import_details", recentImporterData);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when constructing certificate details JSON of imported SSL certificate! : {0}",e.getMessage());
		}

		return summaryInformationJSON;
	}

	/**
	* Waits until 2 seconds have passed since the given start time and then adds the current step name of import SSL process into the cache
	* @param step - String containing the current step name of the process of importing SSL certificate
	* @param startTime - Long value of time in milliseconds when the previous operation began
	* @throws SyMException - When adding step update into cache fails
	*/
	public void waitAndUpdateStatus(String step, Long startTime) throws SyMException
	{
		int i = 0;
		while(System.currentTimeMillis() - startTime < 2000)
		{
			i++;
		}

		try
		{
			CacheUtil.addToCache("IMPORT_SSL_CURRENT_STEP",step,null);
			LOGGER.log(Level.INFO, "---###--- Import SSL Step : " + step + " Completed ---###---");
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when updating current status of import process into cache! : {0}",e.getMessage());
			if(e instanceof SyMException)
			{
				throw (SyMException) e;
			}
			// Failures other than SyMException are wrapped as 81006.
			throw new SyMException(81006,e);
		}
	}

		/**
	 * The folder where the current user's certificate import works (bin/import_ssl/workspace_user_<id>).
	 */
	public String getSSLWorkSpaceFolderPathForCurrentUser() throws Exception
	{
		return SDDataManager.getInstance().getRootDir()+"bin"+File.separator+"import_ssl"+File.separator+"workspace_user_"+ServiceDeskUtil.getInstance().getUserId();
	}

/**
	* Creates support files of the failed SSL import process  
	* @param filePath - String containing the absolute path where the support zip has to be saved
	*/
	public void createSupportZip(String filePath)
	{
		GZIPOutputStream gzipOutputStream = null;
		FileInputStream in = null;

		try
		{
			ArrayList<String> fileArrayList = FileAccessAPI.getInstance().getFilesListWithRecursion(SDDataManager.getInstance().getRootDir()+"bin"+File.separator+"import_ssl"+File.separator+"workspace_user_"+ServiceDeskUtil.getInstance().getUserId(), null);
			fileArrayList.add(SDDataManager.getInstance().getLogDir()+"importssl0.txt");
			fileArrayList.add(SDDataManager.getInstance().getLogDir()+"importssl1.txt");
			fileArrayList.add(SDDataManager.getInstance().getLogDir()+"serverout0.txt");
			fileArrayList.add(SDDataManager.getInstance().getLogDir()+"serverout1.txt");
			fileArrayList.add(SDDataManager.getInstance().getLogDir()+"boot.log");
			fileArrayList.add(SDDataManager.getInstance().getConfDir()+"buildInfo.xml");
			fileArrayList.add(SDDataManager.getInstance().getConfDir()+"sdpArchitecture.xml");
			fileArrayList.add(SDDataManager.getInstance().getConfDir()+"server.xml");

			File fileList[] = new File[fileArrayList.size()];
			for(int i = 0; i < fileArrayList.size(); i++)
			{
				fileList[i] = new File(fileArrayList.get(i));
			}

			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(filePath+".zip"));
			try
			{
				SupportZipUtil.zipRecursively(out, fileList);
			}
			finally
			{
				// The zip is closed before it is read back for gzip, so the whole archive is
				// compressed.
				out.close();
			}

			gzipOutputStream = new GZIPOutputStream(new FileOutputStream(filePath+".zip.gz"));
			in = new FileInputStream(filePath+".zip");
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0)
			{
				gzipOutputStream.write(buf, 0, len);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when creating support zip for failure of import SSL certificate! : {0}",e.getMessage());
			return;
		}
		finally
		{
			try
			{
				in.close();
				gzipOutputStream.finish();
				gzipOutputStream.close();
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE, "Exception occurred when creating support zip for failure of import SSL certificate! : {0}",e.getMessage());
			}
			// Runs on every path, including failures, so no .zip is left behind.
			new File(filePath+".zip").delete();
		}
	}

	/**
	* Adds the importer details into the database
	* @param isImportSuccess - Boolean value indicating whether the import SSL process is a success (True) or failure (False)
	* @param description - Detailed description of the import SSL process 
	*/
	public void addImporterDetails(Boolean isImportSuccess, String description)
	{
		try
		{
			Row row = new Row("ImportSSL_History");
			row.set(2, ServiceDeskUtil.getInstance().getUserId());
			row.set(3, new Date().getTime());
			row.set(4, description);
			row.set(5, isImportSuccess);

			DataObject dataObject = new WritableDataObject();
			dataObject.addRow(row);
			DataAccessUtil.getInstance().add(dataObject);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when updating importer details into database! : {0}",e.getMessage());
			try
			{
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Import SSL Certificates", "Error occurred while adding the importer details into the DB during the process of importing the SSL certificate by the user : "+ServiceDeskUtil.getInstance().getUserName(), e.getMessage(), 2, 1);
			}
			catch(Exception ex)
			{
				LOGGER.log(Level.SEVERE, "Exception in trying to populate System Log when unable to add importer details during the SSL certificate Import process! : {0}",ex.getMessage());
			}
		}
	}

	/**
	* Records an import of SSL certificates in the admin audit history, with what the import names of the certificate and the uploaded files
	* @param adminAuditHistoryData - JSONObject of the imported certificate's details
	*/
	public void addAdminAuditHistory(JSONObject adminAuditHistoryData)
	{
		try
		{
			HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("add", "import_ssl_certificate", null, adminAuditHistoryData.toString());
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(new ArrayList<FieldDiff>(), null, paramMap);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when adding the admin audit history of the SSL certificate import! : {0}",e.getMessage());
		}
	}

	/**
	* Returns the User name and time of the last successful import SSL run
	* @return recentImporterData - JSONObject containing User name and time of the last successful import SSL certificate run
	*/
	public JSONObject getRecentImporterDetails()
	{
		JSONObject recentImporterData = null;

		try
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ImportSSL_History"));
			sq.addSelectColumn(Column.getColumn("ImportSSL_History","*"));
			Criteria criteria = new Criteria(Column.getColumn("ImportSSL_History", "IS_IMPORT_SUCCESS"), true, QueryConstants.EQUAL);
			sq.setCriteria(criteria);
			SortColumn sc = new SortColumn(Column.getColumn("ImportSSL_History", "IMPORT_TIME"), false);
			sq.addSortColumn(sc);

			DataObject dataObject = DataAccessUtil.getInstance().get(sq);
			if(dataObject.containsTable("ImportSSL_History"))
			{
				recentImporterData = new JSONObject();
				Row row = dataObject.getFirstRow("ImportSSL_History");
				recentImporterData.put("imported_by", ServiceDeskUtil.getInstance().getUserName(Long.valueOf(row.get("IMPORT_USER_ID").toString())));
				recentImporterData.put("imported_on", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(row.get("IMPORT_TIME").toString()), "N/A"));
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when reading importer details from database! : {0}",e.getMessage());
		}

		return recentImporterData;
	}

	/**
	* Builds the summary information of the SSL certificate configured in server.xml along with the HTTPS status of the configured DC
	* @param serverXMLProperties - HashMap of entries parsed from server.xml file
	* @return summaryInformationJSON - The summary JSONObject containing all details of the SSL certificate
	* @throws Exception - When constructing the summary information JSON object fails
	*/
	public JSONObject getSummaryInformation(HashMap<String, String> serverXMLProperties) throws Exception
	{
		JSONObject summaryInformationJSON = new JSONObject();
		Boolean isHTTPS = Boolean.valueOf(serverXMLProperties.get("isHTTPS"));

		if(isHTTPS)
		{
			summaryInformationJSON.put("isHTTPS", true);
			Properties importConfigurationProperties = new Properties();

			// .jks and .keystore set a loader flag; any other extension, such as .pfx, sets none.
			String keystoreExtension = CertificateUtil.getInstance().getExtension(serverXMLProperties.get("keystoreFile"));
			if(keystoreExtension.equalsIgnoreCase(".jks"))
			{
				importConfigurationProperties.setProperty("jksUpload",Boolean.toString(Boolean.TRUE));
			}
			else if(keystoreExtension.equalsIgnoreCase(".keystore"))
			{
				importConfigurationProperties.setProperty("keystoreUpload",Boolean.toString(Boolean.TRUE));
			}

			// keystoreFile is relative to the root dir, e.g. conf/sdp.pfx as written by
			// updateServerXMLFile.
			String certificateEndReply = SDDataManager.getInstance().getRootDir() + File.separator +serverXMLProperties.get("keystoreFile");
			CertificateChainBuilder certificateImportHandler  = new PFXorJKSCertificateChainBuilder(certificateEndReply, serverXMLProperties.get("keystorePass"), importConfigurationProperties);
			CertificateChainObject certificateResponseObject = certificateImportHandler.loadRequest();

			if(CertificateUtils.isCertificateSelfSigned((X509Certificate) certificateResponseObject.serverCertificate))
			{
				summaryInformationJSON.put("isSelfSigned", true);
			}
			else
			{
				summaryInformationJSON.put("isSelfSigned", false);
				summaryInformationJSON.put("summaryInformationJSON", getInstance().constructSummaryJSON(certificateResponseObject));
			}
		}
		else
		{
			summaryInformationJSON.put("isHTTPS", false);
		}

		// The DC classes are loaded by name, so this class compiles without them. If they are
		// missing at runtime, the exception propagates and the whole summary fails.
		Class DCBundlingUtil = Class.forName("com.calvodex.servicedesk.asset.util.DCBundlingUtil");
		Method getInstance = DCBundlingUtil.getMethod("getInstance");
		Object userObj = getInstance.invoke(DCBundlingUtil);
		Method method = userObj.getClass()
		.getMethod("isDCConfigured", boolean.class);
		boolean isDCConfigured = (boolean) method.invoke(userObj,false);
		if(isDCConfigured)
		{
			Class DCAPIChannel = Class.forName("com.calvodex.servicedesk.asset.dc.DCAPIChannel");
			getInstance = DCAPIChannel.getMethod("getInstance");
			userObj = getInstance.invoke(DCAPIChannel);
			method = userObj.getClass().getMethod("isDcHttps");
			boolean isDCHttps = (boolean) method.invoke(userObj);
			if(isDCHttps)
			{
				summaryInformationJSON.put("isDcHTTPS", 1);
			}
			else
			{
				summaryInformationJSON.put("isDcHTTPS", 0);
			}
		}
		else
		{
			summaryInformationJSON.put("isDcHTTPS", -1);
		}

		return summaryInformationJSON;
	}

	/**
	* Gets the number of days remaining for the expiry of the uploaded SSL certificate
	* @return noOfDaysRemaining - int value of the number of days remaining for the expiry of the uploaded SSL certificate
	*/
	public int fetchNumberofDaysToExpiry()
	{
		int noOfDaysRemaining = 999;
		try
		{
			// A cached value is returned as is and never recomputed here.
			if(CacheUtil.getFromCache("NO_OF_DAYS_TO_SSL_CERT_EXPIRY") != null)
			{
				noOfDaysRemaining = Integer.valueOf(CacheUtil.getFromCache("NO_OF_DAYS_TO_SSL_CERT_EXPIRY").toString());
			}
			else
			{
				HashMap<String, String> serverXMLProperties = ImportSSLUtil.getInstance().readServerXMLFile();
				if(serverXMLProperties != null)
				{
					JSONObject summaryJSON = getSummaryInformation(serverXMLProperties);
					if(summaryJSON.getBoolean("isHTTPS") && !summaryJSON.getBoolean("isSelfSigned"))
					{
						noOfDaysRemaining = summaryJSON.getJSONObject("summaryInformationJSON").getJSONObject("end_certificate").getInt("no_of_days_remaining");
						// Cached only when a CA-signed certificate was read, so the 999 cases
						// re-read server.xml on every call.
						CacheUtil.addToCache("NO_OF_DAYS_TO_SSL_CERT_EXPIRY", noOfDaysRemaining, null);
					}
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception occurred when estimating expiry date of SSL certificate! : {0}",e.getMessage());
		}
		
		return noOfDaysRemaining;
	}
}
