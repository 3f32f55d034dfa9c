// Stand-in for the security filter's authentication provider (com.adventnet.iam.security.ZSecAuthenticationProviderImpl):
// tells the filter whether a request comes from a signed-in user; the web application's own provider extends it.
package com.adventnet.iam.security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ZSecAuthenticationProviderImpl {

    /** True when the request's session holds the credential that the sign-in service stored there. */
    public boolean isAuthenticated(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        HttpSession session = request.getSession(false);
        return session != null && session.getAttribute("com.adventnet.authentication.Credential") != null;
    }

    /** The name of the single sign-on cookie; none by default. */
    public String GET_IAM_COOKIE(HttpServletRequest request) {
        return null;
    }

    /** The client's address, given the address the connection came from. */
    public String getRemoteAddr(HttpServletRequest request, String remoteIp) {
        return remoteIp;
    }
}
