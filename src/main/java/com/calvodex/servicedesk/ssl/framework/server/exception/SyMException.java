package com.calvodex.servicedesk.ssl.framework.server.exception;

/**
 * A failure of the SSL certificate import, with its code (80000-80030 for the certificates and
 * keys, 81001-81008 for the import's own steps) that the import servlet turns into a message.
 */
public class SyMException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public SyMException(int errorCode, Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
		this.errorCode = errorCode;
	}

	public SyMException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
