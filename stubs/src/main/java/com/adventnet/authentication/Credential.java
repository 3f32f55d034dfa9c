// Stand-in for the sign-in service's credential (com.adventnet.authentication.Credential): who is signed in, read-only.
package com.adventnet.authentication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Credential implements Serializable {

    protected Long userId;
    protected Long loginId;
    protected Long accountId;
    protected Long sessionId;
    protected String loginName;
    protected String serviceName;
    protected String domainName;
    protected String hostName;
    protected String timeZone;
    protected String countryCode;
    protected String langCode;
    protected List<String> roles = new ArrayList<>();

    public Long getUserId() {
        return userId;
    }

    public Long getLoginId() {
        return loginId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public Long getSessionId() {
        return sessionId;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getHostName() {
        return hostName;
    }

    public List<String> getRoles() {
        return Collections.unmodifiableList(roles);
    }

    public boolean containsRole(String role) {
        return roles.contains(role);
    }

    /** The user's time zone, or null when the account names none. */
    public TimeZone getUserTimeZone() {
        return timeZone == null ? null : TimeZone.getTimeZone(timeZone);
    }

    /** The user's locale, or null when the account names no language. */
    public Locale getUserLocale() {
        return langCode == null ? null : new Locale(langCode, countryCode == null ? "" : countryCode);
    }

    /** True when the credential names no user. */
    public boolean isEmpty() {
        return userId == null && loginName == null;
    }

    @Override
    public String toString() {
        return "Credential[user=" + userId + ", login=" + loginName + ", domain=" + domainName + ", service=" + serviceName
                + ", session=" + sessionId + ", roles=" + roles + "]";
    }
}
