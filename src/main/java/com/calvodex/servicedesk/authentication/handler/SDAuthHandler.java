package com.calvodex.servicedesk.authentication.handler;

import com.calvodex.servicedesk.authentication.util.RSAUtil;
import com.zoho.authentication.DefaultAuthHandler;

public class SDAuthHandler extends DefaultAuthHandler {
	
	/**
     * Encrypts the password with RSA.
     *
     * @param password User's password
     * @return Encrypted password.
     */
	@Override
	public String encryptPassword(String password) {
		return RSAUtil.encrypt(password);
	}
	
	 /**
     * Decrypts a password that was encrypted with {@link #encryptPassword(String)}.
     *
     * @param password Encrypted password
     * @throws Exception if decryption fails
     * @return Decrypted password.
     */
	@Override
	public String decryptPassword(String password) throws Exception {
		return RSAUtil.decrypt(password);
		
	}

}
