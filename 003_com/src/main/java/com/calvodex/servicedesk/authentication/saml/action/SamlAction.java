/*
 * Handles the admin screens' SAML requests and sends back JSON or plain-text replies through the
 * SDPSamlUtil singleton. Callers without the SDOrgAdmin role get a 403 before any other work is
 * done. Otherwise the HTTP method and the "method" request parameter together pick one operation:
 * adding an IdP, generating, downloading or checking the certificate, switching SAML on or off,
 * reading settings or reading history. Each branch builds its own JSON object and passes it to
 * writeResponse. execute returns null on every path, so Struts forwards nowhere and the body
 * written here is the whole reply.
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
     * Module key passed to getHistoryForModule so that only SAML history entries are returned.
     */
    private static final String SAMLENTITY = "saml_auth";

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "SamlAction invoked");
        SDResourceBundle bnd = new SDResourceBundle(request);
        String requestMethod = request.getMethod();
        // This check comes before any dispatch, so a non-admin caller never reaches an operation;
        // the request ends with the 403 and a null forward.
        if(!request.isUserInRole("SDOrgAdmin")){
                	response.sendError(HttpServletResponse.SC_FORBIDDEN,"UNAUTHORISED");
                	request.setAttribute("ErrorMsg", bnd.getString("sdp.common.header.autherror"));
                	return null;
                }
        // Requests that are neither POST nor GET skip both branches and reach the final return
        // with no body written.
        if ("POST".equalsIgnoreCase(requestMethod)) {
            if ("addIDP".equals(request.getParameter("method"))) {
                logger.log(Level.INFO, "Inside SamlAction - addIdPDetails");
                JSONObject idp = new JSONObject();
                try {
                    // The response object is handed to addIdP; on success this action writes
                    // nothing itself, and a body is written here only in the catch block.
                    SDPSamlUtil.getInstance().addIdP(request, response);
                } catch (Exception ex) {
                    idp.put("status", "failure");
                    // A ServiceDeskException message is sent to the client unchanged; any other
                    // exception is replaced by a localized generic failure text followed by the
                    // refer-to-logs hint.
                    if (ex instanceof ServiceDeskException) {
                        idp.put("message", ex.getMessage());
                    } else {
                        idp.put("message", bnd.getString("saml.idp.update.failure")+". "+ bnd.getString("common.referlogs"));
                    }
                    ex.printStackTrace();
                    logger.log(Level.SEVERE, "Exception in addIDPDetails() method while trying to add/update idp");
                   
                    writeResponse(response, idp);
                }
            } else if ("generateCertificate".equals(request.getParameter("method"))) {
                logger.log(Level.INFO, "Inside SAMLAction - generateCertificate");
                JSONObject certi = new JSONObject();
                // The check returns a string; Boolean.parseBoolean is true only for "true" in any
                // letter case, so any other result, null included, lets generation go ahead.
                boolean isCertificateExists = Boolean.parseBoolean(SDPSamlUtil.getInstance().checkForCertificateExists(null));
                if (isCertificateExists) {
                    certi.put("status", "failure");
                    certi.put("message", bnd.getString("saml.certificate.duplicate"));
                } else {
                    try {
                        SDPSamlUtil.getInstance().generateCertificate();
                        certi.put("status", "success");
                        certi.put("message", bnd.getString("saml.certificate.success"));
                        // A successful reply also carries the SP properties, so the caller gets
                        // the new details without a second request.
                        certi.put("samlsp", SDPSamlUtil.getInstance().getSPProperties(bnd));
                    } catch (Exception e) {
                        if(e instanceof ServiceDeskException){
                            certi.put("message",e.getMessage());
                        }
                        else{
                            certi.put("message", bnd.getString("saml.certificate.failure")+". "+ bnd.getString("common.referlogs"));
                        }
                        certi.put("status", "failure");
                    }
                }
                writeResponse(response, certi);
            } else if ("setSamlStatus".equals(request.getParameter("method"))) {
                logger.log(Level.INFO, "Inside SamlAction - setSamlStatus");
                String toEnable = request.getParameter("status");
                // Only the exact value "enable" switches SAML on; any other value, or a missing
                // parameter, takes the disable path.
                boolean enableSaml = "enable".equals(toEnable);
                JSONObject status = new JSONObject();
                if (enableSaml) {
                    // enableSaml and disableSaml write status and message into the passed object
                    // themselves; info and warning messages are added only when at least one
                    // exists.
                    SDPSamlUtil.getInstance().enableSaml(request,status);
                    JSONObject infoMessages = SDPSamlUtil.getInstance().getInfoWarningMessages();
                    if(infoMessages.length() > 0){
                    	status.put("infoMessages", infoMessages);
                    }
                } else {
                    SDPSamlUtil.getInstance().disableSaml(bnd,status);
                }
                writeResponse(response, status);
                logger.log(Level.INFO,"status of setsamlstatus ::"+status);
            } else {
                JSONObject status = new JSONObject();
                status.put("status", "failure");
                status.put("message",bnd.getString("sdp.api.errormessage.operation.notsupported"));
                writeResponse(response, status);
            }
        } else if ("GET".equalsIgnoreCase(requestMethod)) {
            if ("getCertificate".equals(request.getParameter("method"))) {
                logger.log(Level.INFO, "Inside SamlAction - getCertificate");
                // Called with the "getCertificateContent" argument, the check returns the
                // certificate text itself, and an empty result is treated as no certificate.
                String getCertificateContent = SDPSamlUtil.getInstance().checkForCertificateExists("getCertificateContent");
                if (!"".equals(getCertificateContent)) {
                	
                    // The attachment disposition makes a browser save the bytes as sdp_public.cer;
                    // the bytes are written as UTF-8.
                    response.setHeader("Content-Disposition","attachment; filename=sdp_public.cer");
                    OutputStream os = response.getOutputStream();
                    os.write(getCertificateContent.getBytes(StandardCharsets.UTF_8));
                    os.close();
                } else {
                    // When no certificate exists the reply is a plain-text localized message
                    // instead of a file.
                    writeResponse(response,bnd.getString("saml.certificate.none"));
                }
            } else if ("samlSettings".equals(request.getParameter("method"))) {
                logger.log(Level.INFO, "Inside SamlAction - samlSettings");
                try {
                    JSONObject samlObj = SDPSamlUtil.getInstance().getSamlProperties(bnd);                    
                    writeResponse(response, samlObj);
                } catch (Exception ex) {
                    // On failure a JSON body with a failure status is written.
                    ex.printStackTrace();
                    logger.log(Level.SEVERE, "Exception occured while getting saml settings");
                    JSONObject status = new JSONObject();
                    status.put("status", "failure");
                    if (ex instanceof ServiceDeskException) {
                        status.put("message", ex.getMessage());
                    } else {
                        // For exceptions other than ServiceDeskException, the message holds only
                        // the refer-to-logs text.
                        status.put("message", bnd.getString("common.referlogs"));
                    }
                    writeResponse(response, status);
                }
            }
            else if ("getHistory".equals(request.getParameter("method"))) {
                logger.log(Level.INFO, "Inside SamlAction - getHistory");
                // sort_order is passed on as received and is null when the parameter is absent.
                String sort_order = request.getParameter("sort_order");
                JSONObject historyJSON = SDPSamlUtil.getInstance().getHistoryForModule(SAMLENTITY, sort_order);
                writeResponse(response, historyJSON);
             }
             else {
                 JSONObject status = new JSONObject();
                 status.put("status", "failure");
                 status.put("message", bnd.getString("sdp.api.errormessage.operation.notsupported"));
                 writeResponse(response, status);
             }
        }

        return null;
    }

	/**
	 * Sets the content type from the runtime type: application/json for JSONObject, text/plain for
	 * String, and none for other types. It then prints the object's string form as UTF-8 and
	 * closes the writer. Any exception is printed and swallowed, so callers never see a write
	 * failure.
	 */
	public static void writeResponse(HttpServletResponse response, Object status) {
		try{
			if(status instanceof JSONObject){
				response.setContentType("application/json");
			}
			else if(status instanceof String){
				response.setContentType("text/plain");
			}
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			out.print(status);
			out.close();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
