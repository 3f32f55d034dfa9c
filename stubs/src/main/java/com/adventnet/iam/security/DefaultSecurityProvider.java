// Stand-in for the security filter's default security provider (com.adventnet.iam.security.DefaultSecurityProvider):
// the hooks the filter calls per request; the web application's own provider extends it.
package com.adventnet.iam.security;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DefaultSecurityProvider {

    /** Whether the origin is trusted for the feature (a ZSecConstants.TRUSTED_FEATURES value); none is by default. */
    public boolean isTrusted(HttpServletRequest request, String origin, int type) {
        return false;
    }

    /** An upload rule made for this file at request time, or null to keep the configured rules. */
    public UploadFileRule getDynamicFileRule(HttpServletRequest request, ActionRule actionRule, UploadedFileItem fileItem) {
        return null;
    }

    /** Refuses the request (UNAUTHORISED) when the rule names roles and the signed-in user holds none of them. */
    public void authorize(HttpServletRequest request, HttpServletResponse response, ActionRule rule) {
        if (rule.getRoles() == null) {
            return;
        }
        Credential credential = AuthUtil.getUserCredential();
        if (credential != null) {
            for (String role : rule.getRoles()) {
                if (credential.containsRole(role)) {
                    return;
                }
            }
        }
        throw new IAMSecurityException("UNAUTHORISED");
    }

    public String getDynamicThrottlesKey(HttpServletRequest request, ActionRule rule, ThrottlesRule throttles, String throttlesName) {
        return null;
    }

    public List<ThrottlesRule> getDynamicThrottlesRuleList(HttpServletRequest request, ActionRule targetActionRule) {
        return null;
    }
}
