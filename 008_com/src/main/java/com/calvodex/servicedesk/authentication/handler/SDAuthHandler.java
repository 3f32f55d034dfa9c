/*
 * Overrides DefaultAuthHandler's password hooks so that encrypting and decrypting both pass
 * straight through to RSAUtil's matching static methods.
 */
package com.calvodex.servicedesk.authentication.handler;

import com.calvodex.servicedesk.authentication.util.RSAUtil;
import com.zoho.authentication.DefaultAuthHandler;

public class SDAuthHandler extends DefaultAuthHandler {

  public String encryptPassword(String password) {
    return RSAUtil.encrypt(password);
  }

  public String decryptPassword(String password) {
    return RSAUtil.decrypt(password);
  }

}
