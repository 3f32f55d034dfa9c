package com.calvodex.servicedesk.ssl.onpremise.webclient.admin.certificate;

import java.io.File;

/**
 * Small helpers of the SSL certificate import's screens: a file's extension and its folders.
 */
public class CertificateUtil {

	private static CertificateUtil certificateUtil = null;

	public static synchronized CertificateUtil getInstance() {
		if (certificateUtil == null) {
			certificateUtil = new CertificateUtil();
		}
		return certificateUtil;
	}

	/** The extension with its dot ("server.crt" gives ".crt"); empty when the name has none. */
	public String getExtension(String fileName) {
		if (fileName == null) {
			return "";
		}
		String name = new File(fileName).getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot);
	}

	public boolean createDirectory(String path) {
		File directory = new File(path);
		return directory.isDirectory() || directory.mkdirs();
	}
}
