/*
 * Stores the popupAuth and inTeams request flags in the session before handing the request to the
 * base SAML request servlet.
 */
package com.calvodex.servicedesk.authentication.saml.servlet;

import com.adventnet.authentication.saml.SamlRequestServelt;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SDSamlRequestServlet extends SamlRequestServelt{
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if("true".equals(request.getParameter("popupAuth"))) {
            request.getSession().setAttribute("popupAuth",Boolean.TRUE);
        }
        // This code only sets these flags to TRUE, so a later request without the parameters
        // leaves earlier values in place.
        if("true".equals(request.getParameter("inTeams"))) {
            request.getSession().setAttribute("inTeams",Boolean.TRUE);
        }
        super.service(request,response);
    }
}
