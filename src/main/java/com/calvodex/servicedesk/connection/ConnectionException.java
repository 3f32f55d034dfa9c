/*
 * Wraps a connection failure and classifies it once, at construction, into a numeric Code by
 * looking at the throwable's type, its message text and its cause chain.
 */
package com.calvodex.servicedesk.connection;

import java.net.SocketException;
import java.security.cert.CertPathBuilderException;

import javax.net.ssl.SSLHandshakeException;

public class ConnectionException extends Exception {
	public enum Code {
	    UNKNOWN_ERROR(4000),
		PKIX_FAILED(4001),
		UNTRUSTED_SAN(4002),
		SOCKET_ERROR(4003),
		UNKNOWN_SSL_ERROR(4004),
		INTERNAL_ERROR(4005),
		NO_SAN(4006),
		;
		private final int value;

		Code(int i) {
			value = i;
		}

		public int getValue() {
			return value;
		}
	}

	private final Code errorCode;

	public ConnectionException(Throwable cause) {
		super(cause);
		errorCode = detectErrorCode(cause);
	}

    public  Code getErrorCode() {
		return errorCode;
	}

	/**
	 * InternalError is checked first. Otherwise a TlsFatalAlert class name or an
	 * SSLHandshakeException starts as UNKNOWN_SSL_ERROR and anything else as UNKNOWN_ERROR, and
	 * then message text or SocketException refines the code.
	 */
	private  Code detectErrorCode(Throwable throwable) {
        if(throwable instanceof InternalError ) {
            return Code.INTERNAL_ERROR;
        }
		Code errorCode = throwable.getClass().getCanonicalName().endsWith("TlsFatalAlert") ||
						throwable instanceof SSLHandshakeException ? Code.UNKNOWN_SSL_ERROR : Code.UNKNOWN_ERROR;
		if (throwable instanceof SSLHandshakeException) {
            String message = throwable.getMessage();
			if (message != null) {
				if (message.contains("PKIX path building failed")) {//NO I18N
					errorCode = Code.PKIX_FAILED;
				} else if (message.contains("untrusted SAN")) {//NO I18N
					errorCode = Code.UNTRUSTED_SAN;
				} else if (message.contains("No subject alternative names present")) {//NO I18N
					errorCode = Code.NO_SAN;
				}
			}
		} else if (throwable instanceof SocketException) {
			errorCode = Code.SOCKET_ERROR;
		}

		// Walk the cause chain while the error is still unclassified
		while (throwable.getCause() != null && (errorCode.equals(Code.UNKNOWN_ERROR) || errorCode.equals(
				Code.UNKNOWN_SSL_ERROR))) {
			// The loop stops at the first cause that sets a specific code. For example, a
			// handshake exception with no PKIX message whose cause is a CertPathBuilderException
			// ends as PKIX_FAILED.
			throwable = throwable.getCause();
			String causeMessage = throwable.getMessage();

			if (throwable instanceof CertPathBuilderException) {
				errorCode = Code.PKIX_FAILED;
			} else if (causeMessage != null && causeMessage.contains("No subject alternative names present")) {
				errorCode = Code.NO_SAN;
			} else if (causeMessage != null && causeMessage.contains("No subject alternative")) {
				errorCode = Code.UNTRUSTED_SAN;

			}
		}

		return errorCode;
	}
}
