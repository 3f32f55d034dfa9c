// Stand-in for the sign-in framework's password handler (com.zoho.authentication.DefaultAuthHandler): the
// crypto stand-in's cipher, which the product's handler replaces.
package com.zoho.authentication;

import com.zoho.framework.utils.crypto.CryptoUtil;

public class DefaultAuthHandler {
    public String encryptPassword(String password) {
        return CryptoUtil.encrypt(password);
    }

    public String decryptPassword(String password) throws Exception {
        return CryptoUtil.decrypt(password);
    }
}
