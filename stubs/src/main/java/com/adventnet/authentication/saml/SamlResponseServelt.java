// Stand-in for the sign-in service's SAML response servlet (com.adventnet.authentication.saml.SamlResponseServelt): the
// web application's own servlet extends it.
package com.adventnet.authentication.saml;

import javax.servlet.http.HttpServlet;

public class SamlResponseServelt extends HttpServlet {
}
