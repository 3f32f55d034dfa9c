package com.calvodex.servicedesk.setup.util;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the certificates of a trust store (the JDK's own when none is given) and keeps the chain
 * a server presented, whether it was trusted or not.
 */
public class SDPTrustManager implements X509TrustManager {

	private final X509TrustManager trustManager;
	private X509Certificate[] certificateChain = null;

	private SDPTrustManager(X509TrustManager trustManager) {
		this.trustManager = trustManager;
	}

	public static SDPTrustManager newInstance(KeyStore trustStore) throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(trustStore);
		for (TrustManager trustManager : factory.getTrustManagers()) {
			if (trustManager instanceof X509TrustManager) {
				return new SDPTrustManager((X509TrustManager) trustManager);
			}
		}
		throw new IllegalStateException("No X509 trust manager for the trust store");
	}

	/**
	 * The chain the server presented in the last handshake; null before one.
	 */
	public X509Certificate[] getCertificateChain() {
		return certificateChain;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		this.certificateChain = chain;
		trustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return trustManager.getAcceptedIssuers();
	}
}
