// Stand-in for the sign-in service's SAML exchange (com.adventnet.authentication.saml.Auth). SAML single sign-on is a
// sign-in service that is not rebuilt: no response is ever accepted.
package com.adventnet.authentication.saml;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Auth {

    public Auth(Properties settings, HttpServletRequest request, HttpServletResponse response) {
    }

    public void processResponse() throws SamlException {
        throw new SamlException("SAML sign-in is not available", 100);
    }

    public boolean isAuthenticated() {
        return false;
    }

    public String getNameId() {
        return null;
    }

    public String getNameIdFormat() {
        return null;
    }
}
