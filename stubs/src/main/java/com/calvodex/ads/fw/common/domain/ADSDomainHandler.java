// Stand-in for the sign-in framework's domain details (com.calvodex.ads.fw.common.domain.ADSDomainHandler): a domain's name and
// the controller that answers for it, its DNS name.
package com.calvodex.ads.fw.common.domain;

import org.json.JSONObject;

public class ADSDomainHandler {
    public static JSONObject getDomainDetails(String domainName) {
        return new JSONObject().put("DOMAIN_NAME", domainName).put("DOMAIN_CONTROLLER", domainName);
    }
}
