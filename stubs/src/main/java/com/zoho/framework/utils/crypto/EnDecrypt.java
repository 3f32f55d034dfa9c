// Stand-in for the framework's cipher contract (com.zoho.framework.utils.crypto.EnDecrypt).
package com.zoho.framework.utils.crypto;

public interface EnDecrypt {
    String encrypt(String plainText, String cryptTag) throws Exception;

    String decrypt(String cipherText, String cryptTag) throws Exception;
}
