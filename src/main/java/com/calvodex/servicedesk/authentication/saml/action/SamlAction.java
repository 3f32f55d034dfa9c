/*
 * Serves the SAML settings screen for organisation admins and dispatches on the HTTP method and
 * the "method" parameter to the SDPSamlUtil singleton. POST handles identity-provider updates,
 * certificate generation, enabling SAML and hiding the login form; GET handles certificate
 * download, current settings and change history. Each branch writes its own JSON or text body
 * through writeResponse and returns a null forward. A ServiceDeskException's message is shown as
 * is, while other errors get localized generic text. Unknown method names get an "operation not
 * supported" failure, and HTTP methods other than GET and POST get no body.
 */
package com.calvodex.servicedesk.authentication.saml.action;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class SamlAction extends Action {
    private static Logger logger = Logger.getLogger(SamlAction.class.getName());
    /**
     * Module key passed to the history lookup.
     */
    private static final String SAMLENTITY = "saml_auth";
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    logger.log(Level.INFO,"SamlAction invoked");
        SDResourceBundle bnd = new SDResourceBundle(request);
        String requestMethod = request.getMethod();
        // The role check runs before any dispatch, so non-admins get a 403 whatever the method
        // parameter is.
        if (!(request.isUserInRole("SDOrgAdmin") ) ) {
            response.sendError(403, "UNAUTHORISED");
            request.setAttribute("ErrorMsg" , bnd.getString("sdp.common.header.autherror"));
            return null;
        }          
       if("POST".equalsIgnoreCase(requestMethod)) {
            if ("addIDP".equals(request.getParameter("method"))) {
                logger.log(Level.INFO, "Inside SamlAction - addIdPDetails");
                JSONObject idp = new JSONObject();
                // Nothing is written here on success; addIdP is handed the response itself. This
                // branch writes JSON only on failure.
                try {
                    SDPSamlUtil.getInstance().addIdP(request, response);
                } catch(Exception ex) {
                    idp.put("status", "failure");
                    if(ex instanceof ServiceDeskException) {
                        idp.put("message", ex.getMessage());
                    } else {
                        idp.put("message", bnd.getString("saml.idp.update.failure") + ". " + bnd.getString("common.referlogs"));
                    }
                    ex.printStackTrace();
                    logger.log(Level.SEVERE, "Exception in addIDPDetails() method while trying to add/update idp");
                    writeResponse(response, idp);
                }
            } else if ("generateCertificate".equals(request.getParameter("method"))) {
                logger.log(Level.INFO,"Inside SAMLAction - generateCertificate");
                JSONObject certi = new JSONObject();
                // The returned string is parsed as a boolean, so any value other than "true" in
                // any letter case counts as no certificate, and generation goes ahead.
                if(Boolean.parseBoolean(SDPSamlUtil.getInstance().checkForCertificateExists(null))){
                    certi.put("status","failure");
                    certi.put("message",bnd.getString("saml.certificate.duplicate"));
                } else {
                    try{
                        SDPSamlUtil.getInstance().generateCertificate();
                        certi.put("status","success");
                        certi.put("message",bnd.getString("saml.certificate.success"));
                        // The success reply also carries the service-provider properties.
                        certi.put("samlsp",SDPSamlUtil.getInstance().getSPProperties(bnd));
                    } catch(Exception e) {
                        if(e instanceof ServiceDeskException) {
                            certi.put("message", e.getMessage());
                        } else {
                            certi.put("message", bnd.getString("saml.certificate.failure") + ". " + bnd.getString("common.referlogs"));
                        }
                        certi.put("status","failure");
                    }
                }
                writeResponse(response, certi);
            } else if ("setSamlStatus".equals(request.getParameter("method"))) {
                logger.log(Level.INFO,"Inside SamlAction - setSamlStatus");
                String toEnable = request.getParameter("status");
                // Only the exact value "enable" turns SAML on. "Enable", any other value or a
                // missing parameter disables it.
                boolean enableSaml = "enable".equals(toEnable);
                JSONObject status = new JSONObject();
                if(enableSaml) {
                    SDPSamlUtil.getInstance().enableSaml(request, status);
                } else {
                    SDPSamlUtil.getInstance().disableSaml(bnd, status);
                }
                // Info and warning messages are gathered after the change and attached only when
                // the object is non-empty.
                JSONObject infoMessages = SDPSamlUtil.getInstance().getInfoWarningMessages();
                if (infoMessages.length() > 0){
                    status.put("infoMessages",infoMessages);
                }
                writeResponse(response, status);
                logger.log(Level.INFO,"status of setsamlstatus ::" +status);
            } else if("setHideLoginForm".equals(request.getParameter("method"))){
                logger.log(Level.INFO,"Inside SamlAction - setHideLoginForm");
                String value = request.getParameter("value");
                // Same rule as for status: only "enable" hides the form.
                boolean hideLoginForm = "enable".equals(value);
                JSONObject resultJson = new JSONObject();
                try {
                    SDPSamlUtil.getInstance().setHideLoginForm(hideLoginForm);
                    JSONObject infoMessages = SDPSamlUtil.getInstance().getInfoWarningMessages();
                    if (infoMessages.length() > 0){
                        resultJson.put("infoMessages",infoMessages);
                    }
                    resultJson.put("status","success");
                    // The message key becomes "loginform.collapse.on" or "loginform.collapse.off".
                    resultJson.put("message",bnd.getString("loginform.collapse." + (hideLoginForm ? "on" : "off")));
                } catch(Exception e) {
                    e.printStackTrace();
                    resultJson.put("status","failure");
                    resultJson.put("message", bnd.getString("sdp.api.errormessage.unknownerror") + ". " +bnd.getString("common.referlogs"));
                }
                writeResponse(response, resultJson);
                logger.log(Level.INFO,"status of setHideLoginForm ::" +resultJson);
            } else {
                JSONObject status = new JSONObject();
                status.put("status", "failure");
                status.put("message", bnd.getString("sdp.api.errormessage.operation.notsupported"));
                writeResponse(response, status);
            }
        } else if("GET".equalsIgnoreCase(requestMethod)) {
            if("getCertificate".equals(request.getParameter("method"))) {
                logger.log(Level.INFO,"Inside SamlAction - getCertificate");
                // With this argument the call returns the certificate text itself, and an empty
                // string means there is none.
                String getCertificateContent = SDPSamlUtil.getInstance().checkForCertificateExists("getCertificateContent");
                if(!"".equals(getCertificateContent)) {
                    // Sent as a download named sdp_public.cer, with the text encoded as UTF-8
                    // bytes.
                    response.setHeader("Content-Disposition", "attachment; filename=sdp_public.cer");
                    OutputStream os = response.getOutputStream();
                    os.write(getCertificateContent.getBytes(StandardCharsets.UTF_8));
                    os.close();
                } else {
                    // The message is a String, so writeResponse sends it as text/plain.
                    writeResponse(response, bnd.getString("saml.certificate.none"));
                }
            } else if("samlSettings".equals(request.getParameter("method"))) {
                logger.log(Level.INFO,"Inside SamlAction - samlSettings");
                try {
                    JSONObject samlObj= SDPSamlUtil.getInstance().getSamlProperties(bnd);
                    writeResponse(response, samlObj);
                } catch(Exception ex) {
                    ex.printStackTrace();
                    logger.log(Level.SEVERE, "Exception occured while getting saml settings");
                    JSONObject status = new JSONObject();
                    status.put("status", "failure");
                    if(ex instanceof ServiceDeskException) {
                        status.put("message", ex.getMessage());
                    } else {
                        status.put("message", bnd.getString("common.referlogs"));
                    }
                    writeResponse(response, status);
                }
            } else if("getHistory".equals(request.getParameter("method"))) {
                logger.log(Level.INFO,"Inside SamlAction - getHistory");
                // Passed on unchanged and may be null.
                String sort_order = request.getParameter("sort_order");
                JSONObject historyJSON = SDPSamlUtil.getInstance().getHistoryForModule(SAMLENTITY, sort_order);
                writeResponse(response, historyJSON);
            } else {
                JSONObject status = new JSONObject();
                status.put("status", "failure");
                status.put("message", bnd.getString("sdp.api.errormessage.operation.notsupported"));
                writeResponse(response, status);
            }
        }
        // A null forward tells Struts not to render a view, because every branch has already
        // written or ended the response.
        return null;
    }

    /**
     * The content type is chosen from the runtime type of status. The character encoding is set
     * before getWriter because it has no effect afterwards. The writer is closed, so one call ends
     * the body. Errors are printed and swallowed.
     */
    public static void writeResponse(HttpServletResponse response, Object status) {
        try {
            if(status instanceof JSONObject) {
                response.setContentType("application/json");
            } else {
                response.setContentType("text/plain");
            }
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            out.print(status);
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
