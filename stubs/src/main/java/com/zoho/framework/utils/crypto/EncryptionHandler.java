// Stand-in for the framework's crypt tag change hook (com.zoho.framework.utils.crypto.EncryptionHandler):
// re-encrypts the product's own stored secrets from the old crypt tag to the new one.
package com.zoho.framework.utils.crypto;

public interface EncryptionHandler {
    void handleData(String oldCryptTag, String newCryptTag) throws Exception;
}
