// Stand-in for the sign-in framework's product hook (com.calvodex.ads.fw.authentication.ADSAuthInterface): whether the
// product knows the user, the authenticators of a factor level it offers the user, and the user's account.
package com.calvodex.ads.fw.authentication;

import com.adventnet.persistence.DataObject;

import java.util.List;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public interface ADSAuthInterface {
    boolean isValidUser(String loginName, String domainName) throws LoginException;

    List<ADSAuthDO> getAuthenticatorsList(Long authFactorLevel, List<ADSAuthDO> authDOs, String loginName, String domainName);

    DataObject createUserPrincipal(HttpServletRequest request, String loginName, String serviceName, String domainName) throws LoginException;
}
