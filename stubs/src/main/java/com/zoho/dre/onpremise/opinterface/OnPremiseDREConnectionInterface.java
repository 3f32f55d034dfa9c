// Stand-in for the script runtime's host contract (com.zoho.dre.onpremise.opinterface.OnPremiseDREConnectionInterface).
package com.zoho.dre.onpremise.opinterface;

import com.zoho.dre.onpremise.cache.DRERedisAuthorizationCache;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public interface OnPremiseDREConnectionInterface {
    Long getOnpremiseSpace();

    String getOnpremiseDomainName() throws Exception;

    Long getOnpremiseCurrentUserZuId() throws Exception;

    String getUserDisplayName(Long zuId) throws Exception;

    String encrypt(String data) throws Exception;

    String decrypt(String data) throws Exception;

    JSONObject getDependencies(HttpServletRequest request);

    String sensitiveDataEncrypt(String value);

    String sensitiveDataDecrypt(String value);

    boolean networkEncryptionNeeded();

    JSONObject getCSRFTokenHandler(HttpServletRequest request);

    boolean dbEncryptionNeeded();

    JSONObject isValidUser(String accountResourceID, String action, JSONObject connDetails);

    String getOnpremiseServiceName();

    DRERedisAuthorizationCache getCacheInstance();
}

