package com.adventnet.servicedesk.common;

import jakarta.mail.Authenticator;
import jakarta.mail.PasswordAuthentication;

/**
 * The login of the outgoing mail server: a user name with its password, or with the access token
 * for XOAUTH2.
 */
public class SMTPAuthenticator extends Authenticator {

	private final String userName;
	private final String password;

	public SMTPAuthenticator(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(userName, password);
	}
}
