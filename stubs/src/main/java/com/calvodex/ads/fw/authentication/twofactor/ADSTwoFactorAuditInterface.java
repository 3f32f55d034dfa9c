// Stand-in for the sign-in framework's audit hook (com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuditInterface):
// the product records a second factor's use and the changes of the two-factor settings (AUDIT_NAME, STATUS, ...).
package com.calvodex.ads.fw.authentication.twofactor;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public interface ADSTwoFactorAuditInterface {
    void updateAuditDetails(HttpServletRequest request, String loginName, String domainName, String modeName, Boolean isSuccess, String statusMessage);

    void updateConfigAuditDetails(HttpServletRequest request, String loginName, String domainName, JSONObject auditDetails);
}
