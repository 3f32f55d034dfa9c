package com.calvodex.servicedesk.ssl.onpremise.server.certificate;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * What a certificate chain builder read from the uploaded files: the server's key, certificate
 * and alias, the intermediate certificates and the root CA, and the folders to remove afterwards.
 */
public class CertificateChainObject {

	public PrivateKey serverKey = null;
	public String certificateAlias = null;
	public Certificate serverCertificate = null;
	public Certificate[] intermediateCertificate = null;
	public Certificate rootCACertificate = null;
	public List<String> tempFoldersListToDeleteFinally = new ArrayList<String>();
}
