// Stand-in for the sign-in service's SAML request servlet (com.adventnet.authentication.saml.SamlRequestServelt). SAML
// single sign-on is not rebuilt: the request goes back to the web context's start page.
package com.adventnet.authentication.saml;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SamlRequestServelt extends HttpServlet {

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.sendRedirect(request.getContextPath() + "/");
    }
}
