// Stand-in for the sign-in service's writable credential (com.adventnet.authentication.internal.WritableCredential):
// the credential as login modules fill it in.
package com.adventnet.authentication.internal;

import com.adventnet.authentication.Credential;

import java.util.List;

public class WritableCredential extends Credential {

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setLoginId(Long loginId) {
        this.loginId = loginId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setLangCode(String langCode) {
        this.langCode = langCode;
    }

    @Override
    public List<String> getRoles() {
        return roles;
    }

    public void addRole(String role) {
        if (!roles.contains(role)) {
            roles.add(role);
        }
    }

    public void addRoles(List<String> newRoles) {
        for (String role : newRoles) {
            addRole(role);
        }
    }

    public void removeRole(String role) {
        roles.remove(role);
    }

    public void removeRoles(List<String> oldRoles) {
        roles.removeAll(oldRoles);
    }
}
